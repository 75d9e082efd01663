package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Set;
import java.util.TreeSet;

/**
 * A framework version installed on disk, named by its directory, with what the installation says
 * about it and the CPUs it was built for.
 */
public class FwkVersion extends Version
{
    private final Version minPluginVersion;

    private final boolean hidden;

    private final String warningMessage;

    private final Set<String> compatibleCpus = new TreeSet<String>();

    /**
     * @param versionDirName
     *            the name of the version's directory, which must parse as a version
     * @param minPluginVersion
     *            the lowest plug-in version that may use this framework version
     * @param local
     *            whether it comes from the local framework location (not kept: nothing reads it)
     * @param hidden
     *            whether it is unreleased (shown to administrators only)
     * @param warningMessage
     *            a message to show when it is chosen, or null
     */
    public FwkVersion(String versionDirName, Version minPluginVersion, boolean local, boolean hidden,
            String warningMessage) throws FesaException
    {
        super(versionDirName);
        this.minPluginVersion = minPluginVersion;
        this.hidden = hidden;
        this.warningMessage = warningMessage;
    }

    public Version getMinPluginVersion()
    {
        return this.minPluginVersion;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public String getWarningMessage()
    {
        return this.warningMessage;
    }

    public void addCompatibleCpu(String cpu)
    {
        this.compatibleCpus.add(cpu);
    }

    public Set<String> getCompatibleCpus()
    {
        return this.compatibleCpus;
    }
}
