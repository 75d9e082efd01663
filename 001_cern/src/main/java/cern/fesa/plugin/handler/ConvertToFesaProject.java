package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Base of the handlers that turn the selected projects into class or deploy-unit projects.
 */
public abstract class ConvertToFesaProject extends BaseHandler
{
    /**
     * Adds the Eclipse project files (.project and .cproject), which the conversion has just
     * changed, to the project's repository when the project is a working copy of one.
     */
    protected void shareEclipseProjectSettings(IProject project) throws FesaException, CoreException
    {
        RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);
        File projectRoot = project.getLocation().toFile();
        if (repositoryManager.isProjectWorkingCopy(projectRoot, FesaProjectNature.getProjectType(project)))
        {
            repositoryManager.add(projectRoot,
                    new File[] { new File(projectRoot, ".project"), new File(projectRoot, ".cproject") });
        }
    }
}
