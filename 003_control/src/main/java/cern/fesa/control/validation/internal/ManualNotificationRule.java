/*
 * Flags automatic notifications of properties that come from composed classes, because those must
 * be notified manually instead. execute collects the composed-class property names through
 * ClassViewsFinder, looking in the parent directory of the project path. It then emits one ERROR
 * for each notified-property element whose automatic attribute is true and whose property-name-ref
 * matches one of those names. Failures are logged, and whatever errors were gathered before the
 * failure are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.w3c.dom.Element;

/**
 * This rule reports automatic notifications declared for properties from composed classes.
 * Such properties must be notified manually.
 *
 */

public class ManualNotificationRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(ManualNotificationRule.class.getName());

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;
				List<Element> notifiedProps = design.getNotifiedPropertyElements();
				SortedSet<String> composedClassProps = ClassViewsFinder.getComposedClassProps(design, projectPath.getParentFile());
				for (Element notifiedProp : notifiedProps)
				{
					// Only the exact string true counts; a missing attribute reads as an empty
					// string and is skipped.
					if (notifiedProp.getAttribute("automatic").equals("true"))
					{
						// Linear scan over a set of unique names, so at most one error is added
						// per notified property.
						for (String composedClassProp : composedClassProps)
						{
							if (composedClassProp.equals(notifiedProp.getAttribute("property-name-ref")))
							{
								errors.add(buildError(notifiedProp));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not execute manual notification rule: " + e.getMessage());
		}
		return errors;
	}

	private FesaDocumentError buildError(Element notifiedProp)
	{
		String name = notifiedProp.getAttribute("property-name-ref");
		String message = "Property '" + name + "' from composed class must be manually notified.";
		// Line and column are -1; the notified-property element's XPath is the only location
		// given.
		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(notifiedProp));
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

}
