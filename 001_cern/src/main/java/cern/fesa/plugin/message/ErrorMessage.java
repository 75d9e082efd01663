package cern.fesa.plugin.message;

/**
 * Keys of the error texts; the texts are in messages.properties under the constant's name, with
 * {0}, {1} for the arguments given to Messages.getError.
 */
public enum ErrorMessage
{
    VALUE_ITEM_ALREADY_EXIST,
    FILE_EXISTS,
    FILE_OVERWRITE,
    SECURE_STORAGE_ERROR,
    NAME_EMPTY,
    NAME_TOO_LONG,
    NAME_INCORRECT,
    PROJECT_NAME_EXISTS_WORKSPACE,
    INVALID_PATH
}
