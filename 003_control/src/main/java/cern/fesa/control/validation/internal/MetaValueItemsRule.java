package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.ScalarType;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This rule adds an error on a class if an output value-item of an acquisition or setting property has one of the
 * following suffixes: "_max", "_min", "_units", "_max_x", "_min_x", "_units_x", and another value-item of the same
 * property has the name stripped of that suffix. Such a value-item should be of the specific meta type instead of a
 * normal one. For min and max suffixes, the two value-items must also have the same data type.
 *
 */
public class MetaValueItemsRule implements ValidationRule
{
	private static final ILogger LOGGER = LoggingManager.getLogger(MetaValueItemsRule.class.getName());

	/**
	 * No name can end with two of these suffixes, for example "_max" and "_max_x", so the set's
	 * unordered iteration does not change the result.
	 */
	private static Set<String> FORBIDDEN_SUFFIXES = new HashSet<>(Arrays.asList("_max", "_min", "_units", "_max_x", "_min_x", "_units_x"));
	private static Set<String> UNITS_SUFFIXES = new HashSet<>(Arrays.asList("_units", "_units_x"));

	/**
	 * Reset at the start of each execute; concurrent calls on one instance would share this list.
	 */
	private List<FesaDocumentError> errors;
	/**
	 * Set through setAsOfVersion; only designs at or above this version are checked.
	 */
	private Version asOfVersion;

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
	{
		errors = new LinkedList<>();
		try
		{
			if (entity instanceof DesignClass)
			{
				DesignClass design = (DesignClass) entity;

				if (design.getFesaVersion().greaterOrEqual(asOfVersion))
				{
					List<Element> acquisitionAndSettingProperties = getAcquisitionAndSettingProperties(design);
					for (Element propertyElement : acquisitionAndSettingProperties)
					{
						// first, get all the value items from the property
						List<Element> valueItems = getValueItemsFromProperty(propertyElement);

						// select the output ones with a name containing an underscore
						Set<Element> elementsWithUnderscoreInName = valueItems.stream()
								.filter(e -> DesignClass.Direction.OUT.equalsValue(e.getAttribute("direction")))
								.filter(e -> e.getAttribute("name").contains("_")).collect(Collectors.toSet());

						// and process them
						for (Element valueItemElement : elementsWithUnderscoreInName)
						{
							processValueItem(valueItemElement, valueItems);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Could not execute rule", e);
			throw new RuntimeException("Could not execute rule", e);
		}
		return errors;
	}

	private void processValueItem(Element valueItem, List<Element> propertyValueItems)
	{
		String valueItemName = valueItem.getAttribute("name");
		for (String suffix : FORBIDDEN_SUFFIXES)
		{
			// for each forbidden suffix
			if (valueItemName.endsWith(suffix))
			{
				// try to identify if this is a type that doesn't conform to one of the suffixes above

				boolean isUnits = UNITS_SUFFIXES.contains(suffix);

				// for "_units" suffixes, check if our type is a string
				boolean isString = false;
				// A units item counts as a string only when it has a char array child.
				Element stringDef = XmlUtils.getFirstChildElement(valueItem, "array");
				if (stringDef != null && ScalarType.CHAR.equalsValue(stringDef.getAttribute("type")))
					isString = true;

				// for "_min" and "_max" suffixes, check if our type is a scalar
				boolean isScalar = (XmlUtils.getFirstChildElement(valueItem, "scalar") != null);

				// the type doesn't match the suffix: try the next suffix
				if ((isUnits && !isString) || (!isUnits && !isScalar))
				{
					continue;
				}

				// try to match a value-item with the same name, stripped of the forbidden suffix
				String nameWithoutSuffix = valueItemName.substring(0, valueItemName.length() - suffix.length());
				Optional<Element> referredElement = propertyValueItems.stream()
						.filter(e -> e.getAttribute("name").equals(nameWithoutSuffix)).findFirst();
				if (referredElement.isPresent())
				{
					// we found the element with the name without the suffix: check if the type is the same
					if (isUnits || DesignClassUtils.haveSameDataType(valueItem, referredElement.get()))
						// this is an error
						errors.add(buildElementError(valueItem, suffix));
				}
				// Only one suffix is handled per value-item, whether or not an error was added.
				return;
			}
		}
	}

	private List<Element> getAcquisitionAndSettingProperties(DesignClass design)
	{
		List<Element> properties = new ArrayList<>();
		try
		{
			properties.addAll(design.getAcquisitionPropertyElements());
			properties.addAll(design.getSettingPropertyElements());
		}
		catch (FesaException e)
		{
			// If settings cannot be read, the acquisition properties already added are still
			// checked.
			LOGGER.error("MetaValueItemsRule: Unable to get properties from design", e);
		}
		return properties;
	}

	private List<Element> getValueItemsFromProperty(Element propertyElement)
	{
		List<Element> valueItems = new ArrayList<>();
		// getElementsByTagName returns all descendants in document order, so nested value-items
		// are included.
		NodeList nodeList = propertyElement.getElementsByTagName("value-item");
		for (int i = 0; i < nodeList.getLength(); ++i)
		{
			valueItems.add((Element) nodeList.item(i));
		}
		return valueItems;
	}

	private FesaDocumentError buildElementError(Element valueItem, String suffix)
	{
		String name = valueItem.getAttribute("name");
		// Example: "_max_x" gives "max-x-value-item".
		String properItem = suffix.substring(1).replaceAll("_", "-") + "-value-item";
		String message = "FesaRule: Value item '" + name + "' must use the specific " + properItem + " type.";
		return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(valueItem));
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity)
	{
		return false;
	}

	public void setAsOfVersion(String asOfVersion) throws FesaException
	{
		this.asOfVersion = new Version(asOfVersion);
	}

}
