package cern.fesa.control.release;

/**
 * Project files that a release needs under version control.
 */
public enum RequiredReleaseFiles
{
    MAKEFILE_SPECIFIC("Makefile.specific");

    private final String name;

    RequiredReleaseFiles(String name)
    {
        this.name = name;
    }

    /** The file name relative to the project root. */
    public String getName()
    {
        return name;
    }
}
