package cern.fesa.model.type;

/**
 * The kinds of project: one holding a class design, or one holding a deploy unit and its instances.
 */
public enum ProjectType
{
    CLASS_PROJECT,
    DEPLOY_UNIT_PROJECT
}
