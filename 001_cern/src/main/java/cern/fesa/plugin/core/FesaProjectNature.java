package cern.fesa.plugin.core;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the two project natures: a class project holds src/&lt;project&gt;.design, a deploy-unit
 * project src/&lt;project&gt;.deploy. A nature only marks the project; adding or removing it changes
 * nothing else.
 */
public abstract class FesaProjectNature implements IProjectNature
{
    private IProject project;

    /**
     * The type of a project from its nature; the class nature counts first, as for the project's
     * main file.
     */
    public static ProjectType getProjectType(IProject p) throws CoreException, FesaException
    {
        if (p.hasNature(ClassProjectNature.NATURE_ID))
        {
            return ProjectType.CLASS_PROJECT;
        }
        if (p.hasNature(DeployUnitProjectNature.NATURE_ID))
        {
            return ProjectType.DEPLOY_UNIT_PROJECT;
        }
        throw new FesaException("Project " + p.getName() + " is neither a class nor a deploy-unit project");
    }

    /**
     * Adds the nature to the open project unless it has it already; the other natures stay.
     */
    protected static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException
    {
        if (project.hasNature(natureId))
        {
            return;
        }
        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = natureId;
        description.setNatureIds(newNatures);
        project.setDescription(description, monitor);
    }

    @Override
    public void configure() throws CoreException
    {
    }

    @Override
    public void deconfigure() throws CoreException
    {
    }

    @Override
    public IProject getProject()
    {
        return project;
    }

    @Override
    public void setProject(IProject project)
    {
        this.project = project;
    }
}
