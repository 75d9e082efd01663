package cern.fesa.control.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.junit.jupiter.api.Test;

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
        assertEquals(Set.of("ESR", "SIS100", "SIS18", "UNILAC"), deviceConfiguration.getAccelerators("SIS"));
    }

    @Test
    void givesTheTimingDomainOfAnAccelerator()
    {
        assertEquals("SIS", deviceConfiguration.getTimingDomain("SIS18"));
        assertNull(deviceConfiguration.getTimingDomain("SIS100"));
    }

    @Test
    void givesTheZonesOfAnAccelerator()
    {
        assertEquals(Set.of("SIS18_EXTRACTION", "SIS18_RING"), deviceConfiguration.getAcceleratorZones("SIS18"));
        assertTrue(deviceConfiguration.getAcceleratorZones("NONE").isEmpty());
    }
}
