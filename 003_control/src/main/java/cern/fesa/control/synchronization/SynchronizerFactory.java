package cern.fesa.control.synchronization;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for retrieving project synchronizer.
 * Use this class to get your synchronizer regardless of fesa used. If you synchronizer depends on
 * the fesa used, then this factory will take care of loading the appropriate instance and cache
 * it for later use.
 *
 */
public class SynchronizerFactory
{
    /**
     * The logger is shared by all instances, and all its messages are at debug level.
     */
    private static final ILogger LOGGER =
        LoggingManager.getLogger(SynchronizerFactory.class.getName());

    private static SynchronizerFactory instance;

    /**
     * Map to cache loaded synchronizers
     */
    private Map<Version, Synchronizer> synchronizers;
    /**
     * This is false until setForceReload(true) is called, so synchronizers are cached by default.
     */
    private boolean forceReload;

    /**
     * Default synchronizer<br>
     * This should always be assigned and will be used only if the synchronizer can't be loaded from
     * fesa plugin lib
     */
    private Synchronizer defaultSynchronizer;

    private SynchronizerFactory()
    {
        synchronizers = new HashMap<Version, Synchronizer>();
        forceReload = false;
    }

    /**
     * @return the synchronizer factory
     */
    public static SynchronizerFactory getInstance()
    {
        // The instance comes from ServiceLocator on the first call and is reused after that.
        if (instance == null)
        {
            instance = ServiceLocator.getService(SynchronizerFactory.class);
        }
        return instance;
    }

    /**
     * Set the default synchronizer
     * @param defaultSynchronizer
     */
    public void setDefaultSynchronizer(Synchronizer defaultSynchronizer)
    {

        this.defaultSynchronizer = defaultSynchronizer;

    }

    /**
     * Get synchronizer for the given fesa version
     *
     * @param fesaVersion
     * @return the synchronizer
     */
    public Synchronizer getSynchronizer(final Version fesaVersion)
    {
        Synchronizer synchronizer = null;
        // A version whose plugin load failed is cached too, holding the default synchronizer, so
        // it is not retried until clear() is called.
        if (forceReload || !synchronizers.containsKey(fesaVersion))
        {
            LOGGER.debug("Load fesa version {} synchronizer", fesaVersion);

            // Any exception while locating the plugin lib or loading the service falls back to the
            // default synchronizer.
            try
            {
                File pluginLib = ResourceLocator.getInstance().getPluginLib(fesaVersion);
                synchronizer = VersionedServiceLocator.getService(pluginLib, Synchronizer.class);
                LOGGER.debug("Loaded synchronizer from {} for fesa version {}.", pluginLib.getAbsolutePath(), fesaVersion);
            }
            catch (Exception e)
            {
                LOGGER.debug("Could not load synchronizer for fesa version {}. Use the default one", fesaVersion);
                synchronizer = defaultSynchronizer;
            }
            // With forceReload set, nothing is put in the cache, so every call loads from the
            // plugin lib again.
            if (forceReload)
            {
                // forced reload: nothing is cached and the default synchronizer is cleared
                defaultSynchronizer.clear();
            }
            else
            {
                LOGGER.debug("Cache fesa version {} synchronizer", fesaVersion);
                synchronizers.put(fesaVersion, synchronizer); // cache synchronizer
            }
        }
        else
        {
            LOGGER.debug("Get fesa version {} synchronizer from chache", fesaVersion);
            synchronizer = synchronizers.get(fesaVersion); // get cached synchronizer
        }
        return synchronizer;
    }

    public Synchronizer getDefaultSynchronizer()
    {
        return defaultSynchronizer;
    }

    /**
     * Clear factory cache
     */
    public void clear()
    {
        // Emptying the cache makes the next getSynchronizer call load every version again.
        synchronizers.clear();
        defaultSynchronizer.clear();
    }

    /**
     * Set if force loading of synchronizer
     *
     * @param forceReload
     */
    public void setForceReload(boolean forceReload)
    {
        this.forceReload = forceReload;
    }

}
