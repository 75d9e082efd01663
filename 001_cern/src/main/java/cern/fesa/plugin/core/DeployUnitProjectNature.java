package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature of a deploy-unit project, whose main file is src/&lt;project&gt;.deploy.
 */
public class DeployUnitProjectNature extends FesaProjectNature
{
    public static final String NATURE_ID = "cern.fesa.plugin.core.fesaDeployProjectNature";

    /**
     * Gives a newly created project the deploy-unit nature.
     */
    public static void addDeployUnitNature(IProject project, IProgressMonitor monitor) throws CoreException
    {
        addNature(project, NATURE_ID, monitor);
    }

    /**
     * Gives an existing project the deploy-unit nature; a class nature it has stays.
     */
    public static void convertToDeployUnitNature(IProject project, IProgressMonitor monitor) throws CoreException
    {
        addNature(project, NATURE_ID, monitor);
    }
}
