package cern.fesa.model.entity;

import cern.fesa.model.xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * Helpers on the elements of a class design.
 */
public class DesignClassUtils
{
    /**
     * The kind of property that may reference a field of that category: setting fields are
     * written by setting properties, configuration and acquisition fields are read by acquisition
     * properties.
     */
    public static DesignClass.PropertyCategory getFieldPropertyCategory(DesignClass.FieldCategory category)
    {
        switch (category)
        {
            case SETTING:
                return DesignClass.PropertyCategory.SETTING;
            default:
                return DesignClass.PropertyCategory.ACQUISITION;
        }
    }

    /**
     * As {@link #getFieldPropertyCategory}, for the lab's predefined property kinds.
     */
    public static DesignClass.PropertyCategory getFieldGSIPropertyCategory(DesignClass.FieldCategory category)
    {
        switch (category)
        {
            case SETTING:
                return DesignClass.PropertyCategory.GSI_SETTING;
            default:
                return DesignClass.PropertyCategory.GSI_ACQUISITION;
        }
    }

    /**
     * True when property has a value-item child with that name.
     */
    public static boolean containsValueItem(String valueItemName, Element property)
    {
        return XmlUtils.findElementWithAttribute(XmlUtils.getChildElements(property, "value-item"), "name",
                valueItemName) != null;
    }

    /**
     * True when both value items have a type element with the same tag and type attribute.
     */
    public static boolean haveSameDataType(Element valueItem1, Element valueItem2)
    {
        Element type1 = getTypeElement(valueItem1);
        Element type2 = getTypeElement(valueItem2);

        return type1 != null && type2 != null && type1.getTagName().equals(type2.getTagName())
                && type1.getAttribute("type").equals(type2.getAttribute("type"));
    }

    /**
     * The first child whose tag is a field type, or null.
     */
    private static Element getTypeElement(Element valueItem)
    {
        for (DesignClass.FieldType fieldType : DesignClass.FieldType.values())
        {
            Element type = XmlUtils.getFirstChildElement(valueItem, DesignClass.FieldType.getFieldType(fieldType));

            if (type != null) { return type; }
        }

        return null;
    }
}
