package cern.fesa.control.instantiation;

import java.util.Map;

/**
 * An instantiation unit known to the database: its deploy unit, the FEC and server it runs on, and
 * the configuration its FEC folder is created with.
 */
public class InstantiationDefinition
{
    private final String deployUnitName;

    private final String fecName;

    private final String serverName;

    private final Map<String, String> fecConfig;

    public InstantiationDefinition(String deployUnitName, String fecName, String serverName,
            Map<String, String> fecConfig)
    {
        this.deployUnitName = deployUnitName;
        this.fecName = fecName;
        this.serverName = serverName;
        this.fecConfig = fecConfig;
    }

    public String getDeployUnitName()
    {
        return deployUnitName;
    }

    public String getFecName()
    {
        return fecName;
    }

    public String getServerName()
    {
        return serverName;
    }

    /** The FEC configuration, by name, as InstantiationManager.createFec takes it. */
    public Map<String, String> getFecConfig()
    {
        return fecConfig;
    }
}
