package cern.fesa.control.deploymentSystem.helpers;

/**
 * An operating-system image offered for front-end computers (an entry of the FEC configuration
 * base file).
 */
public class OSImage
{
    private final String name;

    /**
     * Keeps the name; link name, script and description of the entry are not read.
     */
    public OSImage(String name, String linkName, String script, String description)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
