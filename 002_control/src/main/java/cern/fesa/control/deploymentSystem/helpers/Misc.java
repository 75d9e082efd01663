package cern.fesa.control.deploymentSystem.helpers;

/**
 * A further option for front-end computers (an entry of the FEC configuration base file), such as
 * the user-comfort functions, and whether it is chosen.
 */
public class Misc
{
    private final boolean value;

    /**
     * Keeps whether the option is chosen; the other attributes of the entry are not read.
     */
    public Misc(String name, boolean value, String linkName, String script, String description)
    {
        this.value = value;
    }

    public boolean isValue()
    {
        return value;
    }
}
