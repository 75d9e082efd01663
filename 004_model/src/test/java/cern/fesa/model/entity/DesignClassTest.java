/*
 * Checks DesignClass queries over one design document that holds a sample of each element family:
 * standard and GSI-tagged properties, value items, fields in device and global data, actions,
 * events, event sources, custom types, subsets and relationships. It also checks that renaming an
 * action updates only the matching references, and it checks the item-type enums and the
 * DesignClassUtils comparisons on value items and field categories.
 */
package cern.fesa.model.entity;

import static cern.fesa.model.TestDocuments.names;
import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.TestDocuments;
import cern.fesa.model.entity.DesignClass.Direction;
import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.entity.DesignClass.PropertyCategory;
import cern.fesa.model.entity.DesignClass.ScalarType;
import cern.fesa.model.entity.header.DesignClassHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class DesignClassTest
{
    /**
     * In this fixture Volt and Power are settings while Acq and Version are acquisitions, and the
     * GSI-tagged ones are Power and Version. MODE is both an enum type and a custom event source,
     * and the value item volt refers to the field volt.
     */
    private static final String BODY = "<relationship>"
            + "<inheritance><class-name>Base</class-name></inheritance>"
            + "<composition><class-name>Part</class-name></composition>"
            + "<association><class-name>Peer</class-name></association>"
            + "</relationship>"
            + "<interface><device-interface>"
            + "<setting><setting-property name='Volt' visibility='operational'>"
            + "<value-item name='volt' direction='in+out'><scalar type='double'/><data-field-ref field-name-ref='volt'/></value-item>"
            + "<value-item name='volt_min' direction='in'><scalar type='double'/></value-item>"
            + "<set-action><server-action-ref server-action-name-ref='SetVolt'/></set-action>"
            + "</setting-property><GSI-Setting-Property name='Power'/></setting>"
            + "<acquisition><acquisition-property name='Acq'>"
            + "<value-item name='unit' direction='out'><array type='char'><dim>8</dim></array></value-item>"
            + "</acquisition-property><GSI-Version-Property name='Version'/></acquisition>"
            + "</device-interface><subset-interfaces><subset name='S'/></subset-interfaces></interface>"
            + "<custom-types><enum name='MODE'><item symbol='ON'/></enum></custom-types>"
            + "<data><device-data><setting><field name='volt' multiplexed='true'><scalar type='double'/></field></setting>"
            + "</device-data><global-data><configuration><field name='limit'><scalar type='int32_t'/></field>"
            + "</configuration></global-data></data>"
            + "<actions><set-server-action name='SetVolt' implementation='custom'>"
            + "<notified-property property-name-ref='Acq'/></set-server-action><rt-action name='Tick'/></actions>"
            + "<events><logical-event name='tick'><rt-action-ref rt-action-name-ref='Tick'/></logical-event></events>"
            + "<event-sources><on-demand-event-source name='OnDemandEventSource'/><custom-event-source name='MODE'/>"
            + "</event-sources>";

    private static DesignClass design(String body) throws Exception
    {
        return new DesignClass(buildDocument(TestDocuments.design("C", "1.0.0", body)));
    }

    @Test
    void findsTheElementFamiliesTheRulesWalk() throws Exception
    {
        DesignClass design = design(BODY);

        // getPropertyNames includes the GSI-tagged properties, while getUserPropertyNames leaves
        // them out and keeps only Acq and Volt.
        assertEquals(new TreeSet<>(Arrays.asList("Acq", "Power", "Version", "Volt")), design.getPropertyNames());
        assertEquals(Set.of("Acq", "Volt"), design.getUserPropertyNames());
        // The setting list keeps GSI-Setting-Property Power after Volt in document order, yet the
        // acquisition list below holds only Acq and not GSI-Version-Property Version.
        assertEquals(Arrays.asList("Volt", "Power"), names(design.getSettingPropertyElements()));
        assertEquals(Arrays.asList("Acq"), names(design.getAcquisitionPropertyElements()));
        // getPropertyByName finds GSI-tagged properties too, returning the element with its own
        // tag name.
        assertEquals("GSI-Version-Property", design.getPropertyByName("Version").getTagName());
        assertNull(design.getPropertyByName("Missing"));
        assertEquals(1, design.getNotifiedPropertyElements().size());

        assertEquals(Set.of("SetVolt", "Tick"), design.getActionNames());
        assertEquals("custom", design.getActionByName("SetVolt").getAttribute("implementation"));
        // Fields from device-data and global-data come in one list in document order, and getField
        // finds limit under global-data/configuration.
        assertEquals(Arrays.asList("volt", "limit"), names(design.getFieldElements()));
        assertEquals("configuration", design.getField("limit").getParentNode().getNodeName());
        // Field lookup is case-sensitive: "Volt" names a property, and the field is "volt".
        assertNull(design.getField("Volt"));
        // Value items of all properties come in one list in document order: Volt's two, then Acq's
        // one.
        assertEquals(Arrays.asList("volt", "volt_min", "unit"), names(design.getValueItemElements()));
        assertEquals(3, design.getItemElements().size());

        // Both kinds of event source are listed in order, but only custom-event-source names reach
        // getCustomEventSourceNames.
        assertEquals(Arrays.asList("OnDemandEventSource", "MODE"), names(design.getEventSourceElements()));
        assertEquals(Set.of("MODE"), design.getCustomEventSourceNames());
        assertEquals(Set.of("MODE"), design.getCustomTypeNames());
        assertEquals(1, design.getEnumItemElements().size());
        assertEquals(new TreeSet<>(Set.of("S")), design.getSubsetNames());
    }

    @Test
    void relatedClassesAreClassHeaders() throws Exception
    {
        DesignClass design = design(BODY);
        List<String> related = new ArrayList<>();
        // getRelationships lists inheritance, then composition, then association, each as a class
        // header.
        for (DesignClassHeader header : design.getRelationships())
        {
            related.add(header.getName());
        }

        assertEquals(Arrays.asList("Base", "Part", "Peer"), related);
        assertEquals("Base", design.getInheritance().getName());
        assertEquals("Part", design.getCompositions().get(0).getName());
        assertEquals("Peer", design.getAssociations().get(0).getName());

        // With no relationship element, inheritance is null and the relationship list is empty
        // rather than null.
        DesignClass alone = design("");
        assertNull(alone.getInheritance());
        assertTrue(alone.getRelationships().isEmpty());
    }

    @Test
    void renamingAnActionRenamesOnlyItsReferences() throws Exception
    {
        DesignClass design = design(BODY);

        // Only references to the old name change: SetVolt becomes ApplyVolt, while "Other" matches
        // nothing, so the Tick reference keeps its name.
        design.renameServerActionRefs("SetVolt", "ApplyVolt");
        design.renameRtActionRefs("Other", "Run");

        assertEquals("ApplyVolt", design.getElements("//server-action-ref").get(0).getAttribute("server-action-name-ref"));
        assertEquals("Tick", design.getElements("//rt-action-ref").get(0).getAttribute("rt-action-name-ref"));
    }

    @Test
    void itemTypesFollowTheirXmlSpelling() throws Exception
    {
        DesignClass design = design(BODY);
        Element property = design.getPropertyByName("Volt");
        List<Element> items = design.getValueItemElements();

        // equalsValue compares with the XML spelling, so "in+out" matches INOUT but not IN.
        assertTrue(Direction.INOUT.equalsValue(items.get(0).getAttribute("direction")));
        assertFalse(Direction.IN.equalsValue(items.get(0).getAttribute("direction")));
        assertTrue(ScalarType.CHAR.equalsValue("char"));
        // isNumeric is true for "double" and false for "char" and "bool".
        assertTrue(ScalarType.isNumeric("double"));
        assertFalse(ScalarType.isNumeric("char"));
        assertFalse(ScalarType.isNumeric("bool"));

        // volt and volt_min are both scalar doubles, so they match; unit is a char array, so it
        // differs from volt.
        assertTrue(DesignClassUtils.haveSameDataType(items.get(0), items.get(1)));
        assertFalse(DesignClassUtils.haveSameDataType(items.get(0), items.get(2)));
        // containsValueItem looks only inside the given property: unit belongs to Acq, not Volt.
        assertTrue(DesignClassUtils.containsValueItem("volt_min", property));
        assertFalse(DesignClassUtils.containsValueItem("unit", property));

        // Setting fields map to setting properties, and configuration fields map to acquisition
        // properties.
        assertEquals(PropertyCategory.SETTING, DesignClassUtils.getFieldPropertyCategory(FieldCategory.getValue("setting")));
        assertEquals(PropertyCategory.ACQUISITION,
                DesignClassUtils.getFieldPropertyCategory(FieldCategory.getValue("configuration")));
        // toString of the GSI category gives the XML tag name.
        assertEquals("GSI-Acquisition-Property",
                DesignClassUtils.getFieldGSIPropertyCategory(FieldCategory.getValue("acquisition")).toString());
        // "device-data" names a data section, not a field category, so getValue gives null instead
        // of throwing.
        assertNull(FieldCategory.getValue("device-data"));
    }
}
