package cern.fesa.control.deploymentSystem.helpers;

/**
 * A framework version offered for front-end computers (an entry of the FEC configuration base
 * file).
 */
public class FESAversions
{
    private final String fesaVersion;

    /**
     * Keeps the version; the other attributes of the entry are not read.
     */
    public FESAversions(String fesaVersion, String linkName, String scriptPro, String scriptDev, String statePro,
            String stateDev, String description)
    {
        this.fesaVersion = fesaVersion;
    }

    public String getFESAversion()
    {
        return fesaVersion;
    }
}
