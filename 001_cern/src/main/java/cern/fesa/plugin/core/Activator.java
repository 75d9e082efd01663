package cern.fesa.plugin.core;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the plug-in: holds its preference store, starts the logging and the service
 * container.
 */
public class Activator extends AbstractUIPlugin
{
    /** Id of the bundle; the ids of its commands, natures and editors start with it. */
    public static final String PLUGIN_ID = "cern.fesa.plugin";

    private static Activator plugin;

    public static Activator getDefault()
    {
        return plugin;
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;

        LoggingManagerConsole.start(getPreferenceStore());

        // Builds the service container: the toolbar and the handlers look their services up.
        ServiceLocator.getService(ReleaseManager.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        plugin = null;
        super.stop(context);
    }
}
