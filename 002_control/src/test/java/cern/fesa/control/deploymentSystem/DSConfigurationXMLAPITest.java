/*
 * Checks the deployment-system registry operations of DSConfigurationXMLAPI by calling its static
 * methods on an in-memory document. The document is rebuilt before each test with empty
 * deploy-units and FECs lists. insertDeployUnit returns a DSConfigResult whose isCopyBinary says
 * whether the binary is to be copied; the tests check it for new and repeated deploy units in each
 * state. They then configure deploy units and a start time on a FEC and inspect the elements this
 * produces.
 */
package cern.fesa.control.deploymentSystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.xml.XmlUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The deployment-system registry: new and re-packaged deploy units in each state, and deploy units
 * configured on a FEC.
 */
class DSConfigurationXMLAPITest
{
    private Document registry;

    @BeforeEach
    void emptyRegistry() throws Exception
    {
        // A fresh registry for each test, so the ids and element counts below start from an empty
        // list.
        registry = XmlUtils.buildDocument("<root><deploy-units/><FECs/></root>");
    }

    @Test
    void copiesNewAndRepackagedDeployUnitsInDevelopment()
    {
        assertTrue(insert("DU", "1.0.0", DSConfigurationXMLAPI.STATE_DEVELOPMENT, "10").isCopyBinary());
        assertTrue(insert("DU", "1.1.0", DSConfigurationXMLAPI.STATE_DEVELOPMENT, "11").isCopyBinary());
        // The second deploy unit inserted is found under id 1.
        assertEquals(1, DSConfigurationXMLAPI.getIDOfDeployUnit(registry, "DU", "1.1.0"));

        // Re-inserting DU 1.0.0 in development with timestamp 12 copies the binary again but adds
        // no element: the count stays at 2 and the first entry's timestamp becomes 12.
        assertTrue(insert("DU", "1.0.0", DSConfigurationXMLAPI.STATE_DEVELOPMENT, "12").isCopyBinary());
        assertEquals(2, registry.getElementsByTagName("deploy-unit").getLength());
        assertEquals("12", ((Element) registry.getElementsByTagName("deploy-unit").item(0)).getAttribute("timestamp"));
    }

    @Test
    void copiesOnlyNewDeployUnitsInProductionAndInUse()
    {
        // Each round names its deploy unit after the state, so the two rounds work on separate
        // entries.
        for (String state : new String[] { DSConfigurationXMLAPI.STATE_PRODUCTION, DSConfigurationXMLAPI.STATE_INUSE })
        {
            assertTrue(insert(state, "1.0.0", state, "10").isCopyBinary());
            DSConfigResult repackaged = insert(state, "1.0.0", state, "11");
            // A repeated insert of the same version in these states does not copy the binary, and
            // the entry is still found.
            assertFalse(repackaged.isCopyBinary());
            assertTrue(DSConfigurationXMLAPI.deployUnitExists(registry, new DSDeployUnit(state, "1.0.0", "7.3.0",
                    state, 0, "11")));
        }
        // The in-use unit, inserted in the second round, has id 1, so the repeated production
        // insert created no further entry.
        assertEquals(1, DSConfigurationXMLAPI.getIDOfDeployUnit(registry, DSConfigurationXMLAPI.STATE_INUSE, "1.0.0"));
    }

    @Test
    void configuresTheNewerDeployUnitVersionOnAFec()
    {
        insert("DU", "1.0.0", DSConfigurationXMLAPI.STATE_DEVELOPMENT, "10");
        insert("DU", "1.1.0", DSConfigurationXMLAPI.STATE_DEVELOPMENT, "11");

        // Configuring a deploy unit on an unknown FEC creates the FEC, as fecExists then confirms.
        DSConfigurationXMLAPI.configureDeployUnitOnFEC(registry, "fec1", "DU", "1.0.0");
        assertTrue(DSConfigurationXMLAPI.fecExists(registry, "fec1"));
        DSConfigurationXMLAPI.configureDeployUnitOnFEC(registry, "fec1", "DU", "1.1.0");

        Element reference = (Element) registry.getElementsByTagName("FESAsoftware").item(0).getFirstChild();
        // After configuring 1.0.0 and then 1.1.0, the first reference under FESAsoftware points at
        // idref 1, the 1.1.0 entry, so the newer version replaces the older one on the FEC.
        assertEquals("1", reference.getAttribute("idref"));
        assertEquals("DU", DSConfigurationXMLAPI.getNameOfDeployUnit(registry, "1"));
    }

    @Test
    void setsTheStartTimeOfAFec()
    {
        DSConfigurationXMLAPI.configureDeployUnitOnFEC(registry, "fec1", "DU", "1.0.0");

        assertNotNull(DSConfigurationXMLAPI.configureStartTimeOfFEC(registry, "fec1", "10"));
        // The second call updates the existing information element rather than adding one: a
        // single element remains, and its starttime value is 11.
        assertNotNull(DSConfigurationXMLAPI.configureStartTimeOfFEC(registry, "fec1", "11"));

        assertEquals(1, registry.getElementsByTagName("information").getLength());
        assertEquals("11", ((Element) registry.getElementsByTagName("starttime").item(0)).getAttribute("value"));
    }

    private DSConfigResult insert(String name, String version, String state, String timestamp)
    {
        return DSConfigurationXMLAPI.insertDeployUnit(registry, new DSDeployUnit(name, version, "7.3.0", state, 0,
                timestamp));
    }
}
