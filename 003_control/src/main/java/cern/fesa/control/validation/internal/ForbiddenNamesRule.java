/*
 * Validates a DesignClass against reserved names: three fixed action names, three fixed user
 * property names, and an on-demand event source named OnDemandEventSource. Each match yields an
 * ERROR located by the XPath of the offending element. execute runs the three checks in turn, then
 * calls the protected performLabSpecificChecks hook, which does nothing here, so a subclass can
 * append further errors to the same list. Any other entity type gives an empty list, and fix never
 * changes anything.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This rule checks for restricted action, property and event source names.
 */
public class ForbiddenNamesRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(ForbiddenNamesRule.class.getName());

	/**
	 * Compared only against the name attribute of on-demand-event-source elements, so an event
	 * source of another kind with this name passes the check.
	 */
	public static final String ON_DEMAND_EVENT_SOURCE_NAME_RESERVED = "OnDemandEventSource";

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;

				String[] forbiddenActionNames = { "GetAlarmProperty", "GetGlobalAlarmProperty", "GetAlarmDetailsProperty" };
				String[] forbiddenPropertyNames = { "Alarm", "GlobalAlarm", "AlarmDetails" };
				// The membership tests below run against these name sets; the matching element is
				// looked up by name afterwards only to obtain the XPath for the error.
				Set<String> actionNames = design.getActionNames();
				Set<String> propertyNames = design.getUserPropertyNames();

				for (String name : forbiddenActionNames)
				{
					if (actionNames.contains(name))
					{
						errors.add(generateError("action", design.getActionByName(name), name));
					}
				}

				for (String name : forbiddenPropertyNames)
				{
					if (propertyNames.contains(name))
					{
						errors.add(generateError("property", design.getPropertyByName(name), name));
					}
				}

				// Event sources are scanned as raw elements because both the tag name and the name
				// attribute must match; DOM getAttribute returns an empty string for a missing
				// attribute, so equals is called without a null check.
				List<Element> eventSources = design.getEventSourceElements();

				for (Element eventSource : eventSources)
				{
					if (eventSource.getNodeName().equals("on-demand-event-source")
							&& eventSource.getAttribute("name").equals(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED))
					{
						errors.add(generateError("on-demand-event-source", design.getEventSourceByName(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED),
								ON_DEMAND_EVENT_SOURCE_NAME_RESERVED));
					}
				}

				// Runs last and receives the same list, so any errors a subclass adds come after
				// the built-in ones.
				performLabSpecificChecks(design, errors);
			}

			return errors;
		}
		catch (Exception e)
		{
			// Any failure, including a checked FesaException from the hook, is logged and rethrown
			// unchecked, so the caller never receives a partial error list.
			LOGGER.error("Could not execute forbidden names rule: " + e.getMessage());
			throw new RuntimeException("Could not execute forbidden names rule", e);
		}
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

	/**
	 *
	 * @param design the <code>DesignClass</code>
	 * @param errors the list of rules errors
	 * @throws FesaException in case of failure
	 */
	protected void performLabSpecificChecks(final DesignClass design, final List<FesaDocumentError> errors) throws FesaException
	{
		// nothing to do
	}

	/**
	 * @param nodeKind is element type
	 * @param element  is the xml element
	 * @param name     is the element name
	 * @return the rule error
	 */
	protected FesaDocumentError generateError(String nodeKind, Element element, String name)
	{
		// For name Alarm and kind property the message is "Alarm" is a reserved property name,
		// then a newline and Please rename this property. Line and column are -1 because the
		// location is given by XPath only.
		String message = "\"" + name + "\" is a reserved " + nodeKind + " name.\n";
		message += "Please rename this " + nodeKind + ".";
		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
}
