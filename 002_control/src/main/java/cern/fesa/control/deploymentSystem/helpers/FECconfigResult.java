package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSDeployUnit;

import java.util.Set;

/**
 * The configuration chosen for a front-end computer: its OS image, timing and framework versions,
 * state ("development" or "production"), user comfort and the deploy units that run on it.
 */
public class FECconfigResult
{
    private final OSImage osImage;

    private final TimingVersions timingVersion;

    private final FESAversions fesaVersion;

    private final String state;

    private final Misc misc;

    private final Set<DSDeployUnit> selectedDeployUnits;

    public FECconfigResult(OSImage osImage, TimingVersions timingVersion, FESAversions fesaVersion, String state,
            Misc misc, Set<DSDeployUnit> selectedDeployUnits)
    {
        this.osImage = osImage;
        this.timingVersion = timingVersion;
        this.fesaVersion = fesaVersion;
        this.state = state;
        this.misc = misc;
        this.selectedDeployUnits = selectedDeployUnits;
    }

    public OSImage getOsImage()
    {
        return osImage;
    }

    public TimingVersions getTimingVersion()
    {
        return timingVersion;
    }

    public FESAversions getFesaVersion()
    {
        return fesaVersion;
    }

    public String getState()
    {
        return state;
    }

    /** The user-comfort item: its value tells whether the comfort functions are used. */
    public Misc getMisc()
    {
        return misc;
    }

    /** May be null. */
    public Set<DSDeployUnit> getSelectedDeployUnits()
    {
        return selectedDeployUnits;
    }
}
