/*
 * Tests how DeviceConfigurationManager reads accelerators, timing domains and zones from the
 * timing configurations of the test run. The service comes from the ServiceLocator, except in the
 * last test, which builds a manager over an empty folder to show what it returns without any
 * timing files.
 */
package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device configuration read from the timing configurations of the framework stand-in.
 */
class LabDeviceConfigurationManagerTest
{
    private final DeviceConfigurationManager deviceConfiguration = ServiceLocator
        .getService(DeviceConfigurationManager.class);

    @Test
    void knowsTheAcceleratorsOfBothTimingConfigurations()
    {
        // Asking with "SIS" returns four accelerators that together span both timing
        // configurations.
        assertEquals(Set.of("ESR", "SIS100", "SIS18", "UNILAC"), deviceConfiguration.getAccelerators("SIS"));
    }

    @Test
    void givesTheTimingDomainOfAnAccelerator()
    {
        assertEquals("SIS", deviceConfiguration.getTimingDomain("SIS18"));
        // SIS100 is among the accelerators above, yet it has no timing domain, so the result is
        // null.
        assertNull(deviceConfiguration.getTimingDomain("SIS100"));
    }

    @Test
    void givesTheZonesOfAnAccelerator()
    {
        assertEquals(Set.of("SIS18_EXTRACTION", "SIS18_RING"), deviceConfiguration.getAcceleratorZones("SIS18"));
        // An unknown accelerator yields an empty set, not null.
        assertTrue(deviceConfiguration.getAcceleratorZones("NONE").isEmpty());
    }

    @Test
    void givesNoZonesNorDomainsWithoutTheWhiteRabbitTimingFiles(@TempDir File empty) throws Exception
    {
        // Framework root and timing location both point at the empty folder, so no timing file can
        // be found.
        LabResourceLocator locator = new LabResourceLocator();
        locator.setFrameworkRoot(empty.getPath());
        locator.setTimingLocation(empty.getPath());
        LabDeviceConfigurationManager manager = new LabDeviceConfigurationManager();
        manager.setResourceLocator(locator);
        // Called by hand because this manager is not built by the service wiring.
        manager.afterPropertiesSet();

        assertTrue(manager.getAcceleratorZones("SIS18").isEmpty());
        assertTrue(manager.getAcceleratorZones("SIS18", "SIS#300").isEmpty());
        // Without timing files the domains come back as null rather than as an empty collection.
        assertNull(manager.getTimingDomains("SIS18"));
    }
}
