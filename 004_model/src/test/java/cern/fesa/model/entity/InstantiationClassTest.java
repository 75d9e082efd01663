/*
 * Checks InstantiationClass over an instance document with classes A and B, each holding a global
 * instance and device instances. The tests cover reading the deploy-unit information and setting
 * information fields that are not there yet, finding devices per class or across all classes,
 * renaming a global instance, and reaching configuration and notification-thread elements.
 */
package cern.fesa.model.entity;

import static cern.fesa.model.TestDocuments.names;
import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.model.version.Version;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class InstantiationClassTest
{
    /**
     * The information block has no server-name, fec name or timestamp. Only a1 has an ID, a
     * configuration and client-notification threads, and each thread is an element named after its
     * notification.
     */
    private static final String INSTANCE = "<instantiation-unit><information>"
            + "<deploy-unit-name>D</deploy-unit-name><deploy-unit-major-version>2</deploy-unit-major-version>"
            + "<deploy-unit-minor-version>0</deploy-unit-minor-version><deploy-unit-tiny-version>1</deploy-unit-tiny-version>"
            + "<fesa-version>7.3.0</fesa-version></information><classes>"
            + "<A><global-instance name='GD_A'/><device-instance name='a1' ID='11'><configuration>"
            + "<timingDomain value='SIS'/><accelerator value='SIS18'/><acceleratorZone value=''/></configuration>"
            + "<client-notification-threads><n1 prio='50'/><n2/></client-notification-threads></device-instance>"
            + "<device-instance name='a2'/></A>"
            + "<B><global-instance name='GD_B'/><device-instance name='b1'/></B>"
            + "</classes></instantiation-unit>";

    @Test
    void informationNamesTheDeployUnitAndCreatesMissingFields() throws Exception
    {
        InstantiationClass instance = new InstantiationClass(buildDocument(INSTANCE));
        assertEquals("D", instance.getDeployUnitName());
        assertEquals(new Version(2, 0, 1), instance.getDeployUnitVersion());
        // A missing server-name reads as "" rather than null.
        assertEquals("", instance.getServerName());

        // These setters create the information fields that are missing; afterwards exactly one
        // timestamp element exists.
        instance.setDeployUnitName("E");
        instance.setServerName("E.fec1");
        instance.setFecName("fec1");
        instance.setTimestamp("2024-01-01 00:00:00");

        // The entity's name follows the deploy-unit name just set.
        assertEquals("E", instance.getName());
        assertEquals("E.fec1", instance.getServerName());
        assertEquals("fec1", instance.getFecName());
        assertEquals("E.fec1", instance.getNodes("instantiation-unit/information/server-name").get(0).getTextContent());
        assertEquals(1, instance.getNodes("instantiation-unit/information/timestamp").size());
    }

    @Test
    void devicesAreFoundPerClassOrInAll() throws Exception
    {
        InstantiationClass instance = new InstantiationClass(buildDocument(INSTANCE));

        assertEquals(Arrays.asList("A", "B"), instance.getClassNames());
        // All-device lists include the global instances, in document order class by class.
        assertEquals(Arrays.asList("GD_A", "a1", "a2", "GD_B", "b1"), names(instance.getAllDeviceElements()));
        // A null class name means every class, with global instances left out.
        assertEquals(Arrays.asList("a1", "a2", "b1"), names(instance.getDeviceInstanceElements(null)));
        assertEquals(Arrays.asList("b1"), names(instance.getDeviceInstanceElements("B")));
        // getAnyDeviceElement searches every class, and an unknown name gives null.
        assertEquals("11", instance.getAnyDeviceElement("a1").getAttribute("ID"));
        assertNull(instance.getAnyDeviceElement("c1"));

        // Renames B's global instance in place, so the list keeps its order.
        instance.setClassGlobalDeviceName("B", "GD_1F");
        assertEquals(Arrays.asList("GD_A", "GD_1F"), names(instance.getGlobalInstanceElements()));

        Element timingDomain = instance.getTimingDomainElements().get(0);
        // "../accelerator" from timingDomain reaches its sibling within the same device
        // configuration.
        assertEquals("SIS18", instance.getSingleElement(timingDomain, "../accelerator").getAttribute("value"));
        // The thread elements are the children of client-notification-threads, so their tag names
        // are the notification names n1 and n2.
        assertEquals(Arrays.asList("n1", "n2"), Arrays.asList(
                instance.getClientNotificationThreadsElements("A").get(0).getTagName(),
                instance.getClientNotificationThreadsElements("A").get(1).getTagName()));
    }
}
