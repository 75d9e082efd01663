// Stand-in for the lab's configuration-database client library: the key of an instantiation unit.
package de.gsi.aco.sv.data.service.configdb.fesa.domain;

public class InstantiationUnitDefinition
{
    private final String deployUnitName;
    private final String fecName;
    private final String serverName;
    private final String deployUnitVersion;

    public InstantiationUnitDefinition(String deployUnitName, String fecName, String serverName,
            String deployUnitVersion)
    {
        this.deployUnitName = deployUnitName;
        this.fecName = fecName;
        this.serverName = serverName;
        this.deployUnitVersion = deployUnitVersion;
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

    public String getDeployUnitVersion()
    {
        return deployUnitVersion;
    }
}
