package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature of a class project, whose main file is src/&lt;project&gt;.design.
 */
public class ClassProjectNature extends FesaProjectNature
{
    public static final String NATURE_ID = "cern.fesa.plugin.core.fesaClassProjectNature";

    /**
     * Gives a newly created project the class nature.
     */
    public static void addClassNature(IProject project, IProgressMonitor monitor) throws CoreException
    {
        addNature(project, NATURE_ID, monitor);
    }

    /**
     * Gives an existing project the class nature; a deploy-unit nature it has stays.
     */
    public static void convertToClassNature(IProject project, IProgressMonitor monitor) throws CoreException
    {
        addNature(project, NATURE_ID, monitor);
    }
}
