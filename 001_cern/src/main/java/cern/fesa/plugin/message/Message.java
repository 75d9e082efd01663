package cern.fesa.plugin.message;

/**
 * Keys of the texts shown by the plug-in; the texts are in messages.properties under the
 * constant's name.
 */
public enum Message
{
    LOGGING_PREFERENCE_PAGE_DESCRIPTION,
    LOG_LEVEL,
    LOG_DIRECTORY,
    BROWSE,
    BRING_CONSOLE_TO_FRONT,
    CONFIGURING_PROJECT_NATURE_PROCESS,
    SHARING_IN_REPOSITORY,
    SELECT_ENVIRONMENT_TITLE,
    EXTRACT_PROCESS,
    NEW_CLASS_PROJECT_DESCRIPTION,
    UPDATE_VERSION_PROCESS,
    EXPORT_PROCESS,
    DB_CHECK_PROCESS,
    SYNCHRONIZATION_PROCESS
}
