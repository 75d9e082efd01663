package cern.fesa.model.type;

/**
 * The kinds of document that can be opened in an editor.
 */
public enum FileType
{
    /** A class design (.design). */
    CLASS_FILE,
    /** A deploy unit (.deploy). */
    DEPLOY_UNIT_FILE,
    /** An instance (.instance). */
    INSTANCE_FILE
}
