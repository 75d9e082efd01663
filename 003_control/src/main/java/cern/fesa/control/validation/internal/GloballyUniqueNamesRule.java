/*
 * Reports names shared between the actions, custom types and custom event sources of a
 * DesignClass. Each category is wrapped in a NamesContainer holding its label, its elements and
 * its name set. execute compares every pair of categories once through checkUnicity, which records
 * reported names in a shared set, so a name clashing in all three categories produces a single
 * error. Errors point at the element in the first category of the pair. Exceptions are logged, and
 * the errors gathered so far are returned instead of being rethrown.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Checks that names are unique across actions, custom types and custom event sources.
 */
public class GloballyUniqueNamesRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(GloballyUniqueNamesRule.class.getName());

	/**
	 * Groups one category's label for messages, its elements for locating the culprit, and its
	 * names for the clash test.
	 */
	private static class NamesContainer
	{
		private final String type;
		private final List<Element> elements;
		private final Set<String> values;

		public NamesContainer(String type, List<Element> elements, Set<String> values)
		{
			super();
			this.type = type;
			this.elements = elements;
			this.values = values;
		}

		public String getType()
		{
			return type;
		}

		public List<Element> getElements()
		{
			return elements;
		}

		public Set<String> getValues()
		{
			return values;
		}
	}

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<>();
		// Shared across all pairs so that a name is reported at most once, in the first pair where
		// it clashes.
		Set<String> checkedNames = new HashSet<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;

				Set<String> actionNames = design.getActionNames();
				List<Element> actions = design.getActionElements();
				Set<String> customTypeNames = design.getCustomTypeNames();
				List<Element> customTypes = design.getCustomTypeElements();
				Set<String> customEventSourcesNames = design.getCustomEventSourceNames();
				List<Element> customEventSources = design.getCustomEventSourceElements();

				NamesContainer[] names = {
						new NamesContainer("action", actions, actionNames),
						new NamesContainer("custom type", customTypes, customTypeNames),
						new NamesContainer("custom event source", customEventSources, customEventSourcesNames)
				};

				// With three categories the pairs come in this order: (action, custom event
				// source), (action, custom type), (custom type, custom event source). Because j
				// counts down, a name used in all three categories is reported as action versus
				// custom event source.
				for (int i = 0; i < names.length; i++)
				{
					final NamesContainer firstCategory = names[i];
					for (int j = names.length - 1; j > i; j--)
					{
						final NamesContainer secondCategory = names[j];
						List<String> clashing = checkUnicity(firstCategory.getValues(), secondCategory.getValues(), checkedNames);
						for (final String name : clashing)
						{
							String message = "The name \"" + name + "\" is used in a " + firstCategory.getType() + " and a "
									+ secondCategory.getType() + ". ";
							message += "It should be unique.";

							// Only the first category's elements are searched by the name
							// attribute, so the error is placed on the action or custom type,
							// never on the custom event source.
							Element culprit = XmlUtils.findElementWithAttribute(firstCategory.getElements(), "name", name);

							errors.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(culprit)));
						}
					}
				}
			}
			return errors;
		}
		catch (Exception e)
		{
			LOGGER.error("Could not execute global names rule: " + e.getMessage());
			return errors;
		}
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

	/**
	 * Returns the names in set1 that are also in set2 and were not reported before, adding each to
	 * alreadyCheckedNames as a side effect; the result follows set1's iteration order.
	 */
	private List<String> checkUnicity(Set<String> set1, Set<String> set2, Set<String> alreadyCheckedNames)
	{
		List<String> clashingNames = new ArrayList<>();
		for (final String name : set1)
		{
			if (set2.contains(name) && !alreadyCheckedNames.contains(name))
			{
				alreadyCheckedNames.add(name);
				clashingNames.add(name);
			}
		}
		return clashingNames;
	}

}
