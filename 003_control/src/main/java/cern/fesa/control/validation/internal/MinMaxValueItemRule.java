package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.ScalarType;
import cern.fesa.model.entity.DesignClass.Visibility;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This rule makes sure that all numeric scalar value-items of an operational setting property have the corresponding
 * min and max value items, and that every min and max value item refers to an existing value-item of the property.
 * The check is skipped for properties whose 'values-check' attribute is disabled.
 *
 */
public class MinMaxValueItemRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(MinMaxValueItemRule.class.getName());

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		List<FesaDocumentError> errors = new LinkedList<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;
				// get all setting properties in the design
				List<Element> settingProperties = design.getSettingPropertyElements();
				for (Element settingProperty : settingProperties)
				{
					// Don't check if 'values-check' attribute is disabled
					boolean checkEnabled = true;
					if (settingProperty.hasAttribute("values-check"))
					{
						// With the attribute present, only "true", in any case, keeps the check
						// on; an empty or other value turns it off. With no attribute the check
						// stays on.
						checkEnabled = Boolean.valueOf(settingProperty.getAttribute("values-check"));
					}

					// Check must be done only if : values-check attribute is set to true & property is declared as operational
					if (checkEnabled && Visibility.OPERATIONAL.equalsValue(settingProperty.getAttribute("visibility")))
					{
						// go through each property's current value-item and check their names against those
						// of the min and max value items
						List<Element> valueItems = design.getElements(settingProperty, "value-item");
						for (Element valueItem : valueItems)
						{
							String name = valueItem.getAttribute("name");
							if (name.endsWith("_min") || name.endsWith("_max"))
							{
								// is it used in the property?
								String referencedValueItem = name.substring(0, name.lastIndexOf('_'));
								if (design.getSingleElement(settingProperty,
										"value-item[@name='" + referencedValueItem + "']") == null)
								{
									errors.add(buildUnusedCheckWarning(valueItem));
								}
							}
							else
							{
								// ok, so is it a candidate for min and max checks?
								if (isScalarNumeric(valueItem))
								{
									// does min-max check exist?
									// for a non-array type, it should be enough to check equality to '_min' and '_max'
									// properties
									if (design.getSingleElement(settingProperty,
											"*[@name='" + name + "_min" + "']") == null)
									{
										errors.add(buildCheckMissingWarning(settingProperty, name, "_min"));
									}
									if (design.getSingleElement(settingProperty,
											"*[@name='" + name + "_max" + "']") == null)
									{
										errors.add(buildCheckMissingWarning(settingProperty, name, "_max"));
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not rethrown; the warnings found so far are returned.
			LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

	private FesaDocumentError buildCheckMissingWarning(Element propertyElement, String valueItemName, String extension)
	{
		String propertyName = propertyElement.getAttribute("name");
		String message = "Property named '" + propertyName + "' should contain '" + valueItemName + extension + "' item";
		return new FesaDocumentError(ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement));
	}

	private FesaDocumentError buildUnusedCheckWarning(Element valueItemCheck)
	{
		String name = valueItemCheck.getAttribute("name");
		String message = "Boundary check '" + name + "' has no referenced value-item in the property.";
		return new FesaDocumentError(ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(valueItemCheck));
	}

	/**
	 * True only when there is exactly one scalar descendant and it has a numeric type; zero or
	 * several scalars give false.
	 */
	public static boolean isScalarNumeric(Element valueItem)
	{
		NodeList elements = valueItem.getElementsByTagName("scalar");
		if (elements.getLength() == 1)
		{
			Element scalar = (Element) elements.item(0);
			return ScalarType.isNumeric(scalar.getAttribute("type"));
		}
		return false;
	}
}
