package cern.fesa.control.deploymentSystem.helpers;

/**
 * An operating-system image offered for front-end computers (an entry of the FEC configuration
 * base file).
 */
public class OSImage
{
    private final String name;

    private final String linkName;

    private final String script;

    private final String description;

    public OSImage(String name, String linkName, String script, String description)
    {
        this.name = name;
        this.linkName = linkName;
        this.script = script;
        this.description = description;
    }

    public String getName()
    {
        return name;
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
