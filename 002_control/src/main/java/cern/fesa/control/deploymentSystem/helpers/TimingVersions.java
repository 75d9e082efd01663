package cern.fesa.control.deploymentSystem.helpers;

/**
 * A timing library version offered for front-end computers (an entry of the FEC configuration
 * base file).
 */
public class TimingVersions
{
    private final String timingVersion;

    /**
     * Keeps the version; link name, script and description of the entry are not read.
     */
    public TimingVersions(String timingVersion, String linkName, String script, String description)
    {
        this.timingVersion = timingVersion;
    }

    public String getTimingVersion()
    {
        return timingVersion;
    }
}
