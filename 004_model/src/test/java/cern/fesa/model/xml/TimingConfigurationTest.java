/*
 * Tests the readers of timing configuration XML. The plain format gives accelerator names and
 * their timing domains. The White Rabbit format gives zones and timing domains with codes. A FEC
 * timing file's network is read, set and written back to disk.
 */
package cern.fesa.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.SortedSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class TimingConfigurationTest
{
    @Test
    void plainConfigurationGivesAcceleratorsAndTheirTimingDomains() throws Exception
    {
        // Each accelerator carries its timing domain as an attribute.
        Document document = XmlUtils.buildDocument("<timing-configuration><accelerator name=\"SIS18\" timingDomain=\"SIS\"/>"
                + "<accelerator name=\"ESR\" timingDomain=\"ESR\"/></timing-configuration>");

        // The names come back sorted, as a SortedSet.
        SortedSet<String> accelerators = new TimingConfiguration(document).getAccelerators();
        assertEquals(Set.of("ESR", "SIS18"), accelerators);
        // The returned set accepts additions; the test shows only that, not whether the
        // configuration itself changes.
        accelerators.add("CRYRING");

        Accelerators timingDomains = new Accelerators(document);
        assertEquals("SIS", timingDomains.getTimingDomain("SIS18"));
        // An accelerator that is not listed gives null, not an exception.
        assertNull(timingDomains.getTimingDomain("UNILAC"));
        // A quote cannot be put in the XPath literal: the lookup fails as a FesaException.
        assertThrows(FesaException.class, () -> timingDomains.getTimingDomain("a\"b"));
    }

    @Test
    void whiteRabbitFilesGiveZonesAndCodedTimingDomains() throws Exception
    {
        // Zones are nested directly under their accelerator.
        AcceleratorZones zones = new AcceleratorZones(XmlUtils.buildDocument("<timing-configuration>"
                + "<accelerator name=\"SIS18\"><acceleratorZone name=\"RING\"/><acceleratorZone name=\"EXTR\"/></accelerator>"
                + "</timing-configuration>"));
        assertEquals(Set.of("EXTR", "RING"), zones.getAcceleratorZoneNames("SIS18"));
        // An accelerator that is not listed gives an empty set rather than null.
        assertEquals(Set.of(), zones.getAcceleratorZoneNames("ESR"));

        // In this format, zones are grouped under timingDomain elements, and each domain carries a
        // numeric code.
        TimingConfigurationWhiteRabbitBasedTimingV1 v1 = new TimingConfigurationWhiteRabbitBasedTimingV1(
                XmlUtils.buildDocument("<timing-configuration><accelerator name=\"SIS18\">"
                        + "<timingDomain name=\"TD_A\" code=\"300\"><acceleratorZone name=\"RING\"/></timingDomain>"
                        + "<timingDomain name=\"TD_B\" code=\"301\"><acceleratorZone name=\"EXTR\"/></timingDomain>"
                        + "</accelerator><accelerator name=\"ESR\"/></timing-configuration>"));
        // ESR has no timing domains but is still listed.
        assertEquals(Set.of("ESR", "SIS18"), v1.getAccelerators());
        // Each domain name is joined to its code with "#": TD_A with code 300 gives "TD_A#300".
        assertEquals(Set.of("TD_A#300", "TD_B#301"), v1.getTimingDomainsInclCode("SIS18"));
        // Zones are selected by accelerator and by domain name without its code; TD_B holds only
        // EXTR.
        assertEquals(Set.of("EXTR"), v1.getZonesPerAccelerator("SIS18", "TD_B"));
    }

    @Test
    void fecTimingReadsAndSetsTheNetwork(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "fec1Timing.xml");
        // An empty root element, so no network is set.
        Files.writeString(file.toPath(), "<fec-timing/>");

        FecTiming timing = new FecTiming(XmlUtils.buildDocument(file));
        // A missing network reads as an empty string.
        assertEquals("", timing.getTimingNetwork());
        timing.setTimingNetwork("FAIR");
        // The setter changes only the in-memory document, so it must be written out before the
        // file holds the value.
        XmlUtils.writeDocument(file, timing.getXmlDocument());

        // Parsing the file again confirms the value reached the disk.
        assertEquals("FAIR", new FecTiming(XmlUtils.buildDocument(file)).getTimingNetwork());
    }
}
