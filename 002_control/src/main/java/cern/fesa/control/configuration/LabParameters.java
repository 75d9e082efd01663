package cern.fesa.control.configuration;

/**
 * Lab settings that change how the control layer behaves at run time.
 */
public class LabParameters
{
    /** When true, the lab rules report in Development and Integration as in operation (errors). */
    public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
}
