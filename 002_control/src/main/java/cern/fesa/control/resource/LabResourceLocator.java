package cern.fesa.control.resource;

import java.io.File;

/**
 * Adds the lab's configuration files: "config" below the framework root, and the White Rabbit
 * timing configurations in their own location.
 */
public class LabResourceLocator extends ResourceLocator
{
    private File timingLocation;

    /** The folder of the White Rabbit timing configurations. */
    public void setTimingLocation(String timingLocation)
    {
        this.timingLocation = new File(timingLocation);
    }

    public File getConfigurationResource(String fileName)
    {
        return new File(new File(getFrameworkRoot(), "config"), fileName);
    }

    public File getTimingConfigWRResource(String fileName)
    {
        return new File(timingLocation, fileName);
    }
}
