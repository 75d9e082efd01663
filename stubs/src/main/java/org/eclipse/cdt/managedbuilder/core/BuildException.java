// Stand-in for CDT's org.eclipse.cdt.managedbuilder.core.BuildException: CDT is served neither by
// Debian nor by Maven Central, so the plug-in compiles and runs against this class instead.
package org.eclipse.cdt.managedbuilder.core;

/**
 * Failure of a managed-build operation on a project's CDT settings.
 */
public class BuildException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BuildException(String message)
    {
        super(message);
    }
}
