package cern.fesa.control.deploymentSystem.helpers;

/**
 * A timing library version offered for front-end computers (an entry of the FEC configuration
 * base file).
 */
public class TimingVersions
{
    private final String timingVersion;

    private final String linkName;

    private final String script;

    private final String description;

    public TimingVersions(String timingVersion, String linkName, String script, String description)
    {
        this.timingVersion = timingVersion;
        this.linkName = linkName;
        this.script = script;
        this.description = description;
    }

    public String getTimingVersion()
    {
        return timingVersion;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getScript()
    {
        return script;
    }

    public String getDescription()
    {
        return description;
    }
}
