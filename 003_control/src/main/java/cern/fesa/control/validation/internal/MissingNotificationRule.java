/*
 * Warns when a setting property references fields that other acquisition or setting properties
 * also reference, but its set action does not notify those properties. For each setting property,
 * getFieldRefNames gathers the field names its value-items reference, and getPropertiesToNotify
 * finds every property sharing at least one of them. The property itself is then removed, and
 * updatePropertiesRemaining drops the properties that its server action lists as notified. Each
 * remaining name yields one WARNING. The rule only runs for designs whose version is lower than
 * untilVersion, which setUntilVersion must set before execute is called.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This rule checks setting properties that act on the same fields as other acquisition or setting properties and
 * warns about those properties that are not notified by the setting property's set action.
 *
 */
public class MissingNotificationRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(MissingNotificationRule.class.getName());
	/**
	 * Exclusive upper bound: designs at this version or later are not checked.
	 */
	private Version untilVersion;

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;

				if (design.getFesaVersion().lowerThan(untilVersion))
				{
					// go through all setting properties to find their value-items' field references
					List<Element> settingProperties = design.getSettingPropertyElements();
					for (Element settingProperty : settingProperties)
					{
						// Example: a setting property whose value-items reference fields a and b,
						// with an acquisition property referencing b, gives a set holding the
						// acquisition property's name plus the setting property's own name, which
						// is removed next.
						Set<String> refNames = getFieldRefNames(settingProperty);

						// get all properties referencing the fields in the setting property
						Set<String> propertiesToNotify = getPropertiesToNotify(design, refNames);

						// remove itself
						propertiesToNotify.remove(settingProperty.getAttribute("name"));

						// Must run after the self-removal and before the warnings; it changes the
						// set in place, so what remains is exactly what gets reported.
						updatePropertiesRemaining(design, settingProperty, propertiesToNotify);

						for (String property : propertiesToNotify)
						{
							errors.add(buildWarning(settingProperty, property));
						}
					}
				}
			}
			return errors;
		}
		catch (Exception e)
		{
			// Any failure, including a FesaException from the design lookups, is logged with its
			// stack trace and rethrown unchecked, so no partial list is returned.
			String message = "Could not execute missing notification rule: " + e.getMessage();
			LOGGER.error(message, e);
			throw new RuntimeException(message, e);
		}
	}

	private void updatePropertiesRemaining(DesignClass design, Element settingProperty, Set<String> propertiesToNotify)
			throws FesaException
	{
		// remove properties notified by the set action itself
		Element setAction = XmlUtils.getFirstChildElement(settingProperty, "set-action");
		Element actionRef = XmlUtils.getFirstChildElement(setAction, "server-action-ref");
		String setActionName = actionRef.getAttribute("server-action-name-ref");

		// All notified-property descendants of the action element are counted, at any depth; each
		// one removes a single name, and names not in the set are ignored.
		NodeList notifiedProperties = design.getActionByName(setActionName).getElementsByTagName("notified-property");
		for (int i = 0; i < notifiedProperties.getLength(); ++i)
		{
			Element notifiedProperty = (Element) notifiedProperties.item(i);
			propertiesToNotify.remove(notifiedProperty.getAttribute("property-name-ref"));
		}
	}

	private Set<String> getFieldRefNames(Element settingProperty)
	{
		// getElementsByTagName searches all descendants, so value-items nested anywhere under the
		// property are included; those without a data-field-ref contribute nothing, and duplicate
		// field names collapse in the set.
		NodeList valueItems = settingProperty.getElementsByTagName("value-item");
		Set<String> fieldRefs = new HashSet<>();
		for (int i = 0; i < valueItems.getLength(); ++i)
		{
			Element valueItem = (Element) valueItems.item(i);
			Element dataFieldRef = XmlUtils.getFirstChildElement(valueItem, "data-field-ref");
			if (dataFieldRef != null)
			{
				String fieldRef = dataFieldRef.getAttribute("field-name-ref");
				fieldRefs.add(fieldRef);
			}
		}
		return fieldRefs;
	}

	private Set<String> getPropertiesToNotify(DesignClass design, Set<String> refNames) throws FesaException
	{
		Set<String> properties = new HashSet<>();
		for (Element property : design.getPropertyElements())
		{
			// Other property kinds returned by getPropertyElements are skipped.
			if (!property.getTagName().equals("acquisition-property") && !property.getTagName().equals("setting-property"))
			{
				continue;
			}

			Set<String> propertyRefNames = getFieldRefNames(property);
			// Copied before retainAll so that refNames, which is reused for every property, stays
			// unchanged.
			Set<String> intersection = new HashSet<>(refNames);
			intersection.retainAll(propertyRefNames);

			if (!intersection.isEmpty())
			{
				properties.add(property.getAttribute("name"));
			}
		}
		return properties;
	}

	private FesaDocumentError buildWarning(Element settingProperty, String otherProperty)
	{
		String name = settingProperty.getAttribute("name");
		String message = "FesaRule: Setting property '" + name + "' should notify property '" + otherProperty
				+ "' because they share some fields.";
		// Line and column are -1; the warning is anchored on the setting property rather than on
		// the property it should notify.
		return new FesaDocumentError(ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(settingProperty));
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

	/**
	 * @param untilVersion the untilVersion to set
	 * @throws FesaException in case of failure
	 */
	public void setUntilVersion(String untilVersion) throws FesaException
	{
		this.untilVersion = new Version(untilVersion);
	}

}
