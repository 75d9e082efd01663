package cern.fesa.plugin.config;

/**
 * Settings of the plug-in's editors, set from the settings file through the service container:
 * whether the design outline offers the "insert field" and "expose field" actions.
 */
public class PluginConfigManager
{
    private boolean enableInsertFieldAction;

    private boolean enableExposeFieldAction;

    public boolean isEnableInsertFieldAction()
    {
        return enableInsertFieldAction;
    }

    public void setEnableInsertFieldAction(boolean enableInsertFieldAction)
    {
        this.enableInsertFieldAction = enableInsertFieldAction;
    }

    public boolean isEnableExposeFieldAction()
    {
        return enableExposeFieldAction;
    }

    public void setEnableExposeFieldAction(boolean enableExposeFieldAction)
    {
        this.enableExposeFieldAction = enableExposeFieldAction;
    }
}
