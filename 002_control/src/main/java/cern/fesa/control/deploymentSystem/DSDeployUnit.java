package cern.fesa.control.deploymentSystem;

import java.util.Objects;

/**
 * A deploy-unit package as the deployment-system registry records it. The state is one of
 * {@link DSConfigurationXMLAPI#STATE_DEVELOPMENT}, {@link DSConfigurationXMLAPI#STATE_PRODUCTION}
 * and {@link DSConfigurationXMLAPI#STATE_INUSE}.
 */
public class DSDeployUnit
{
    private final String name;

    private final String version;

    private final String fesaVersion;

    private final String state;

    private final int id;

    private final String timestamp;

    public DSDeployUnit(String name, String version, String fesaVersion, String state, int id, String timestamp)
    {
        this.name = name;
        this.version = version;
        this.fesaVersion = fesaVersion;
        this.state = state;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public String getFesaVersion()
    {
        return fesaVersion;
    }

    public String getState()
    {
        return state;
    }

    public int getId()
    {
        return id;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    /**
     * Equal when every recorded value is, so that a set keeps each registry entry once.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DSDeployUnit))
        {
            return false;
        }
        DSDeployUnit other = (DSDeployUnit) obj;
        return id == other.id && Objects.equals(name, other.name) && Objects.equals(version, other.version)
                && Objects.equals(fesaVersion, other.fesaVersion) && Objects.equals(state, other.state)
                && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, version, fesaVersion, state, id, timestamp);
    }
}
