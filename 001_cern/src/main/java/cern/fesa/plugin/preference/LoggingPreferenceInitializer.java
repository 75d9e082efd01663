package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Default values of the logging preferences, the same as the Defaults button of the logging page
 * sets: INFO, the log directory in the user's home and the console brought to front.
 */
public class LoggingPreferenceInitializer extends AbstractPreferenceInitializer
{
    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
        preferences.setDefault(LoggingPreferencePage.LOG_LEVEL, LoggingPreferencePage.DEFAULT_LOG_LEVEL_INDEX);
        preferences.setDefault(LoggingPreferencePage.LOG_DIRECTORY, LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);
        preferences.setDefault(LoggingPreferencePage.BRING_CONSOLE_TO_FRONT, true);
    }
}
