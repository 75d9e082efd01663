/*
 * Gives typed access to a class design's XML by passing fixed XPath expressions to the inherited
 * getElements and getClassHeaders. Nested enums map Java constants to the exact attribute values
 * or tags found in the XML, and equalsValue compares them case-sensitively. Name getters reduce
 * element lists to sorted sets of their name attributes. The two rename methods edit reference
 * attributes in place in the DOM. The constructor hands the document to FesaEntity, and newHeader
 * turns the information element into a DesignClassHeader.
 */
package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class design (.design file, root {@code equipment-model}).
 * <p>
 * Layout read here: {@code information} (class header), {@code relationship} with
 * {@code composition}, {@code association} and {@code inheritance} class headers,
 * {@code interface} (properties grouped by category, {@code subset-interfaces/subset}),
 * {@code data/<device-data|global-data>/<category>/<field>}, {@code actions} (server and
 * real-time actions), events and event sources, and {@code custom-types}.
 */
public class DesignClass extends FesaEntity
{
    /**
     * Type of a design constant, spelt as in the constant's type attribute.
     */
    public enum ConstantType
    {
        /**
         * STRING is the only constant type; toString yields its attribute spelling.
         */
        STRING("string");

        private final String xmlValue;

        ConstantType(String xmlValue)
        {
            this.xmlValue = xmlValue;
        }

        @Override
        public String toString()
        {
            return this.xmlValue;
        }
    }

    /**
     * Values of the direction attribute of value and state items.
     */
    public enum Direction
    {
        /**
         * INOUT is spelt "in+out" in the XML, so valueOf on an attribute value would throw
         * IllegalArgumentException; match with equalsValue instead.
         */
        IN("in"), OUT("out"), INOUT("in+out");

        private final String xmlValue;

        Direction(String xmlValue)
        {
            this.xmlValue = xmlValue;
        }

        public boolean equalsValue(String value)
        {
            // Exact, case-sensitive String.equals, so "IN" or "in + out" matches no constant.
            return this.xmlValue.equals(value);
        }

        @Override
        public String toString()
        {
            return this.xmlValue;
        }
    }

    /**
     * Category of a data field, given by the tag of the field's parent element.
     */
    public enum FieldCategory
    {
        CONFIGURATION("configuration"), SETTING("setting"), ACQUISITION("acquisition");

        private final String xmlTag;

        FieldCategory(String xmlTag)
        {
            this.xmlTag = xmlTag;
        }

        /**
         * Returns null for a tag that is no field category.
         */
        public static FieldCategory getValue(String xmlTag)
        {
            for (FieldCategory category : values())
            {
                // This is a linear scan over the three tags. For a field at
                // /equipment-model/data/device-data/setting/x, passing the parent tag "setting"
                // returns SETTING.
                if (category.xmlTag.equals(xmlTag)) { return category; }
            }

            return null;
        }
    }

    /**
     * Type tags of value items and fields, in the order they are looked for.
     */
    public enum FieldType
    {
        /**
         * Reordering these constants changes the search order for any code that iterates values().
         */
        SCALAR("scalar"), ARRAY("array"), ARRAY2D("array2D"), CUSTOM_TYPE_SCALAR("custom-type-scalar"),
        CUSTOM_TYPE_ARRAY("custom-type-array"), CUSTOM_TYPE_ARRAY2D("custom-type-array2D"),
        BUILTIN_TYPE_ARRAY("builtin-type-array"), FUNCTION("function"), FUNCTION_LIST("function-list");

        private final String xmlTag;

        FieldType(String xmlTag)
        {
            this.xmlTag = xmlTag;
        }

        /**
         * This is a static lookup on a given constant rather than an instance method; a null
         * argument throws NullPointerException.
         */
        public static String getFieldType(FieldType fieldType)
        {
            return fieldType.xmlTag;
        }
    }

    /**
     * Property kinds, spelt as their tags.
     */
    public enum PropertyCategory
    {
        /**
         * The GSI tags are capitalised and end in "-Property", so GSI_PROPERTY_TEST matches them
         * and USER_PROPERTY_TEST does not.
         */
        SETTING("setting-property"), ACQUISITION("acquisition-property"), GSI_SETTING("GSI-Setting-Property"),
        GSI_ACQUISITION("GSI-Acquisition-Property");

        private final String xmlTag;

        PropertyCategory(String xmlTag)
        {
            this.xmlTag = xmlTag;
        }

        @Override
        public String toString()
        {
            return this.xmlTag;
        }
    }

    /**
     * Values of the type attribute of scalar and array elements.
     */
    public enum ScalarType
    {
        /**
         * Every UINTn constant needs an INTn partner, because UnsignedIntegersRule.getSignedType
         * drops the leading U of the constant name (UINT16 becomes INT16) and looks the result up
         * with valueOf. Only BOOL and CHAR are non-numeric.
         */
        BOOL("bool", false), CHAR("char", false), INT8("int8_t", true), INT16("int16_t", true),
        INT32("int32_t", true), INT64("int64_t", true), UINT8("uint8_t", true), UINT16("uint16_t", true),
        UINT32("uint32_t", true), UINT64("uint64_t", true), FLOAT("float", true), DOUBLE("double", true);

        private final String xmlValue;

        private final boolean numeric;

        ScalarType(String xmlValue, boolean numeric)
        {
            this.xmlValue = xmlValue;
            this.numeric = numeric;
        }

        /**
         * Exact match against the attribute text, used by isNumeric and by getSignedType to find a
         * constant from its XML spelling.
         */
        public boolean equalsValue(String value)
        {
            return this.xmlValue.equals(value);
        }

        /**
         * False for bool, char and any unknown type.
         */
        public static boolean isNumeric(String xmlValue)
        {
            for (ScalarType type : values())
            {
                // Returns the flag of the first constant whose spelling matches; for "uint32_t"
                // that is UINT32, so the result is true.
                if (type.equalsValue(xmlValue)) { return type.numeric; }
            }

            return false;
        }

        @Override
        public String toString()
        {
            // getSignedType returns this spelling, so INT16 yields "int16_t" rather than the
            // constant name.
            return this.xmlValue;
        }
    }

    /**
     * Values of the visibility attribute of properties.
     */
    public enum Visibility
    {
        /**
         * OPERATIONAL is the only visibility value declared.
         */
        OPERATIONAL("operational");

        private final String xmlValue;

        Visibility(String xmlValue)
        {
            this.xmlValue = xmlValue;
        }

        public boolean equalsValue(String value)
        {
            return this.xmlValue.equals(value);
        }
    }

    /**
     * The attribute read by names() and by the find-by-name lookups.
     */
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * Tags ending in "-property" are the plain (user) properties, "GSI-...-Property" the lab's
     * predefined ones.
     */
    private static final String USER_PROPERTY_TEST = "substring(name(), string-length(name()) - 8) = '-property'";

    /**
     * XPath substring is 1-based and runs to the end, so a start of length-8 keeps the last nine
     * characters, the length of "-Property". For "GSI-Setting-Property" (20 characters) the start
     * is 12, which yields "-Property"; the match is case-sensitive.
     */
    private static final String GSI_PROPERTY_TEST = "substring(name(), string-length(name()) - 8) = '-Property'";

    /**
     * The // after interface finds properties at any depth, whatever category grouping encloses
     * them.
     */
    private static final String PROPERTIES = "/equipment-model/interface//*[" + USER_PROPERTY_TEST + " or "
            + GSI_PROPERTY_TEST + "]";

    /**
     * Only the lower-case "-property" suffix is tested, so GSI-...-Property elements are left out.
     */
    private static final String USER_PROPERTIES = "/equipment-model/interface//*[" + USER_PROPERTY_TEST + "]";

    /**
     * An XPath union of the plain and GSI setting tags anywhere under interface.
     */
    private static final String SETTING_PROPERTIES = "/equipment-model/interface//setting-property"
            + " | /equipment-model/interface//GSI-Setting-Property";

    private static final String ACQUISITION_PROPERTIES = "/equipment-model/interface//acquisition-property"
            + " | /equipment-model/interface//GSI-Acquisition-Property";

    /**
     * The items of the properties: value-item, state-item and the meta items such as min-value-item.
     */
    private static final String ITEMS = "/equipment-model/interface//*[substring(name(), string-length(name()) - 4) = '-item']";

    /**
     * Unlike ITEMS, this searches the whole document, not only interface.
     */
    private static final String VALUE_ITEMS = "//value-item";

    private static final String NOTIFIED_PROPERTIES = "//notified-property";

    /**
     * Four action tags in one union; abstract real-time actions are included.
     */
    private static final String ACTIONS = "//get-server-action | //set-server-action | //rt-action | //abstract-rt-action";

    private static final String RT_ACTION_REFS = "//rt-action-ref";

    /**
     * The attribute that holds the referenced action's name; renameRtActionRefs rewrites it.
     */
    private static final String RT_ACTION_NAME_REF_ATTRIBUTE = "rt-action-name-ref";

    private static final String SERVER_ACTION_REFS = "//server-action-ref";

    private static final String SERVER_ACTION_NAME_REF_ATTRIBUTE = "server-action-name-ref";

    /**
     * Three steps below data: the data kind (device-data or global-data), the category element,
     * then the field, as in /equipment-model/data/global-data/configuration/f. Any element at that
     * depth counts, whatever its tag.
     */
    private static final String FIELDS = "/equipment-model/data/*/*/*";

    private static final String HW_ADDRESS_FIELDS = "//hw-address-field";

    private static final String LOGICAL_EVENTS = "//logical-event";

    /**
     * For "custom-event-source" (19 characters) the start is 7, which gives the 13-character
     * "-event-source". Custom event sources therefore match here as well as in
     * CUSTOM_EVENT_SOURCES.
     */
    private static final String EVENT_SOURCES = "//*[substring(name(), string-length(name()) - 12) = '-event-source']";

    private static final String CUSTOM_EVENTS = "//custom-event";

    private static final String CUSTOM_EVENT_SOURCES = "//custom-event-source";

    /**
     * Direct children of custom-types, such as enum, struct and state-enum, of any tag.
     */
    private static final String CUSTOM_TYPES = "/equipment-model/custom-types/*";

    private static final String ENUM_ITEMS = "/equipment-model/custom-types/enum/item";

    private static final String STATE_ENUM_CUSTOM_STATES = "/equipment-model/custom-types/state-enum/custom-state";

    private static final String STRUCT_ITEMS = "/equipment-model/custom-types/struct/struct-item";

    private static final String SUBSETS = "/equipment-model/interface/subset-interfaces/subset";

    /**
     * Every child of relationship, so composition, association and inheritance alike.
     */
    private static final String RELATIONSHIPS = "/equipment-model/relationship/*";

    private static final String COMPOSITIONS = "/equipment-model/relationship/composition";

    private static final String ASSOCIATIONS = "/equipment-model/relationship/association";

    private static final String INHERITANCE = "/equipment-model/relationship/inheritance";

    /**
     * All elements of the document.
     */
    private static final String ALL_NODES = "//*";

    public DesignClass(Document xmlDocument)
    {
        super(xmlDocument);
    }

    @Override
    protected Header newHeader(Node information)
    {
        return new DesignClassHeader(information);
    }

    /**
     * Every element, the root included; attributes and text nodes are not elements and so are left
     * out.
     */
    public List<Element> getAllNodes() throws FesaException
    {
        return this.getElements(ALL_NODES);
    }

    /**
     * Properties of every kind: plain ones and the lab's predefined GSI-...-Property ones.
     */
    public List<Element> getPropertyElements() throws FesaException
    {
        return this.getElements(PROPERTIES);
    }

    public List<Element> getSettingPropertyElements() throws FesaException
    {
        return this.getElements(SETTING_PROPERTIES);
    }

    public List<Element> getAcquisitionPropertyElements() throws FesaException
    {
        return this.getElements(ACQUISITION_PROPERTIES);
    }

    public List<Element> getNotifiedPropertyElements() throws FesaException
    {
        return this.getElements(NOTIFIED_PROPERTIES);
    }

    /**
     * The set is sorted, and a name used by two properties appears only once.
     */
    public SortedSet<String> getPropertyNames() throws FesaException
    {
        return names(this.getPropertyElements());
    }

    /**
     * Names of the plain properties, leaving out the lab's predefined ones.
     */
    public Set<String> getUserPropertyNames() throws FesaException
    {
        // Declared as Set, but names() returns a sorted TreeSet.
        return names(this.getElements(USER_PROPERTIES));
    }

    /**
     * Returns null when no property has that name.
     */
    public Element getPropertyByName(String name) throws FesaException
    {
        return XmlUtils.findElementWithAttribute(this.getPropertyElements(), NAME_ATTRIBUTE, name);
    }

    /**
     * Server actions (get and set) and real-time actions, abstract or not.
     */
    public List<Element> getActionElements() throws FesaException
    {
        return this.getElements(ACTIONS);
    }

    public Set<String> getActionNames() throws FesaException
    {
        return names(this.getActionElements());
    }

    public Element getActionByName(String name) throws FesaException
    {
        return XmlUtils.findElementWithAttribute(this.getActionElements(), NAME_ATTRIBUTE, name);
    }

    /**
     * Points every rt-action-ref naming oldName at newName.
     */
    public void renameRtActionRefs(String oldName, String newName) throws FesaException
    {
        // Only the rt-action-name-ref attribute of rt-action-ref elements changes;
        // server-action-refs keep oldName.
        this.renameRefs(RT_ACTION_REFS, RT_ACTION_NAME_REF_ATTRIBUTE, oldName, newName);
    }

    /**
     * Points every server-action-ref naming oldName at newName.
     */
    public void renameServerActionRefs(String oldName, String newName) throws FesaException
    {
        this.renameRefs(SERVER_ACTION_REFS, SERVER_ACTION_NAME_REF_ATTRIBUTE, oldName, newName);
    }

    public List<Element> getItemElements() throws FesaException
    {
        return this.getElements(ITEMS);
    }

    public List<Element> getValueItemElements() throws FesaException
    {
        // Searches the whole document, including any value-item outside interface.
        return this.getElements(VALUE_ITEMS);
    }

    /**
     * Fields of device and global data, in all categories.
     */
    public List<Element> getFieldElements() throws FesaException
    {
        return this.getElements(FIELDS);
    }

    /**
     * Returns null when no field has that name.
     */
    public Element getField(String name) throws FesaException
    {
        // The search spans every category of both device and global data.
        return XmlUtils.findElementWithAttribute(this.getFieldElements(), NAME_ATTRIBUTE, name);
    }

    public List<Element> getHwdAddressFieldElements() throws FesaException
    {
        // Matches hw-address-field elements anywhere in the document.
        return this.getElements(HW_ADDRESS_FIELDS);
    }

    public List<Element> getLogicalEventElements() throws FesaException
    {
        return this.getElements(LOGICAL_EVENTS);
    }

    /**
     * Event sources of every kind (tags ending in "-event-source").
     */
    public List<Element> getEventSourceElements() throws FesaException
    {
        return this.getElements(EVENT_SOURCES);
    }

    public Element getEventSourceByName(String name) throws FesaException
    {
        return XmlUtils.findElementWithAttribute(this.getEventSourceElements(), NAME_ATTRIBUTE, name);
    }

    public List<Element> getCustomEventElements() throws FesaException
    {
        return this.getElements(CUSTOM_EVENTS);
    }

    public List<Element> getCustomEventSourceElements() throws FesaException
    {
        return this.getElements(CUSTOM_EVENT_SOURCES);
    }

    public Set<String> getCustomEventSourceNames() throws FesaException
    {
        // Sorted by name, with duplicates merged.
        return names(this.getCustomEventSourceElements());
    }

    public List<Element> getCustomTypeElements() throws FesaException
    {
        return this.getElements(CUSTOM_TYPES);
    }

    public Set<String> getCustomTypeNames() throws FesaException
    {
        return names(this.getCustomTypeElements());
    }

    public List<Element> getEnumItemElements() throws FesaException
    {
        return this.getElements(ENUM_ITEMS);
    }

    public List<Element> getStateEnumCustomStateElements() throws FesaException
    {
        return this.getElements(STATE_ENUM_CUSTOM_STATES);
    }

    public List<Element> getStructItemElements() throws FesaException
    {
        return this.getElements(STRUCT_ITEMS);
    }

    public SortedSet<String> getSubsetNames() throws FesaException
    {
        // Only subsets directly under interface/subset-interfaces are read.
        return names(this.getElements(SUBSETS));
    }

    public List<DesignClassHeader> getCompositions() throws FesaException
    {
        return this.getClassHeaders(COMPOSITIONS);
    }

    public List<DesignClassHeader> getAssociations() throws FesaException
    {
        return this.getClassHeaders(ASSOCIATIONS);
    }

    /**
     * Compositions, associations and the inheritance, in document order.
     */
    public List<DesignClassHeader> getRelationships() throws FesaException
    {
        return this.getClassHeaders(RELATIONSHIPS);
    }

    /**
     * The parent class, or null when the class inherits from none.
     */
    public DesignClassHeader getInheritance() throws FesaException
    {
        List<DesignClassHeader> inheritance = this.getClassHeaders(INHERITANCE);
        // Only the first inheritance element counts; any further ones are ignored.
        return inheritance.isEmpty() ? null : inheritance.get(0);
    }

    /**
     * Edits the wrapped DOM in place and writes nothing to disk, so callers must save the entity
     * afterwards, as Validator does with FesaDocument.write.
     */
    private void renameRefs(String refsXpath, String attribute, String oldName, String newName) throws FesaException
    {
        for (Element ref : this.getElements(refsXpath))
        {
            // Exact match only: refs naming other actions are left alone, and renaming to the same
            // name changes nothing.
            if (ref.getAttribute(attribute).equals(oldName))
            {
                ref.setAttribute(attribute, newName);
            }
        }
    }

    private static SortedSet<String> names(List<Element> elements)
    {
        // TreeSet orders names in natural String order and drops duplicates, so the result loses
        // how many elements shared a name.
        SortedSet<String> names = new TreeSet<>();

        for (Element element : elements)
        {
            names.add(element.getAttribute(NAME_ATTRIBUTE));
        }

        return names;
    }
}
