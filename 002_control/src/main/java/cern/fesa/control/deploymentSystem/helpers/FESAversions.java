package cern.fesa.control.deploymentSystem.helpers;

/**
 * A framework version offered for front-end computers (an entry of the FEC configuration base
 * file), with its set-up scripts and states for production and development.
 */
public class FESAversions
{
    private final String fesaVersion;

    private final String linkName;

    private final String scriptPro;

    private final String scriptDev;

    private final String statePro;

    private final String stateDev;

    private final String description;

    public FESAversions(String fesaVersion, String linkName, String scriptPro, String scriptDev, String statePro,
            String stateDev, String description)
    {
        this.fesaVersion = fesaVersion;
        this.linkName = linkName;
        this.scriptPro = scriptPro;
        this.scriptDev = scriptDev;
        this.statePro = statePro;
        this.stateDev = stateDev;
        this.description = description;
    }

    public String getFESAversion()
    {
        return fesaVersion;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getScriptPro()
    {
        return scriptPro;
    }

    public String getScriptDev()
    {
        return scriptDev;
    }

    public String getStatePro()
    {
        return statePro;
    }

    public String getStateDev()
    {
        return stateDev;
    }

    public String getDescription()
    {
        return description;
    }
}
