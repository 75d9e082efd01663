package cern.fesa.control.resource;

import java.util.SortedSet;

/**
 * Answers the accelerators, accelerator zones and timing domains known to the timing configuration.
 */
public interface DeviceConfigurationManager
{
    /** The accelerators of the timing domain, or null when no timing configuration is loaded. */
    SortedSet<String> getAccelerators(String timingDomain);

    SortedSet<String> getAcceleratorZones(String acceleratorName);

    /** The timing domain of the accelerator, or null when unknown. */
    String getTimingDomain(String accelerator);
}
