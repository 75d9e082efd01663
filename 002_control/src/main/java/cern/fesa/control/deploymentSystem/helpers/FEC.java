/*
 * Holds one front-end computer's registry configuration. The host name is fixed by the
 * constructor. The OS, timing, framework version, state, user comfort and deploy-unit map stay
 * null until their setters are called.
 */
package cern.fesa.control.deploymentSystem.helpers;

import java.util.Map;

/**
 * A front-end computer as the deployment-system registry configures it.
 */
public class FEC
{
    private final String hostName;

    private String os;

    private String timing;

    private String fesaVersion;

    private String state;

    private String userComfort;

    /** Deploy-unit names by their registry ID. */
    private Map<String, String> deployUnits;

    public FEC(String hostName)
    {
        this.hostName = hostName;
    }

    public void setOs(String os)
    {
        this.os = os;
    }

    public void setTiming(String timing)
    {
        this.timing = timing;
    }

    public String getFesaVersion()
    {
        return fesaVersion;
    }

    public void setFesaVersion(String fesaVersion)
    {
        this.fesaVersion = fesaVersion;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /** "true" or "false". */
    public String getUserComfort()
    {
        return userComfort;
    }

    public void setUserComfort(String userComfort)
    {
        this.userComfort = userComfort;
    }

    /**
     * Returns the stored map itself, so changes made through it reach this FEC.
     */
    public Map<String, String> getDeployUnits()
    {
        return deployUnits;
    }

    /**
     * Keeps the caller's map rather than a copy, so the caller's later changes show through
     * getDeployUnits.
     */
    public void setDeployUnits(Map<String, String> deployUnits)
    {
        this.deployUnits = deployUnits;
    }
}
