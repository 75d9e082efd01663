package cern.fesa.control.deploymentSystem.helpers;

/**
 * A further option for front-end computers (an entry of the FEC configuration base file), such as
 * the user-comfort functions, and whether it is chosen.
 */
public class Misc
{
    private final String name;

    private final boolean value;

    private final String linkName;

    private final String script;

    private final String description;

    public Misc(String name, boolean value, String linkName, String script, String description)
    {
        this.name = name;
        this.value = value;
        this.linkName = linkName;
        this.script = script;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public boolean isValue()
    {
        return value;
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
