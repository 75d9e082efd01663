package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Sharing tool that shares a FESA project into its Git and configure resources to ignore */

public class ShareIntoRepositoryHandler extends BaseHandler {

  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ShareIntoRepositoryHandler.class.getName());

  /**
   * Share a given project in a GIT repository and configure the list of
   * ignored resources
   * @param p The FESA project to be shared.
   * @param additionalIgnore Extra ignore entries appended to the defaults, may be null.
   * @throws FesaException 
   * @throws CoreException 
   */
  public static void shareAndConfigureProject(IProject p, String additionalIgnore) throws FesaException, CoreException {
    // The project is shared only if it is not already a working copy. The ignore settings are
    // rewritten on every call.
    final RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);

    final File projectRoot = p.getLocation().toFile();
    final ProjectType projectType = FesaProjectNature.getProjectType(p); 

    if(!repositoryManager.isProjectWorkingCopy(projectRoot, projectType)){
      repositoryManager.shareProject(projectRoot, projectType, false);
    }
    String ignore = repositoryManager.getDefaultIgnoreSettings();

    // Extra entries go on a new line after the defaults. For example, defaults "bin" and extra
    // "build" give "bin\nbuild". A null value keeps only the defaults.
    if(additionalIgnore != null){
      ignore = ignore + "\n" + additionalIgnore;
    }    

    repositoryManager.configureIgnore(p.getLocation().toFile(), ignore);
    refreshProject(p);
    LOGGER.info("To view project in Git Repositories View select project > Team > Show in Repositories View.");
  }

  public static void refreshProject(IProject project) throws CoreException{
    // DEPTH_ONE refreshes the project and its direct children only.
    project.refreshLocal(IResource.DEPTH_ONE, null);
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IProject> projects = this.retrieveProjects(event);
    // Each project has its own try block, so a failure on one project is logged and the rest are
    // still shared.
    for (IProject p : projects) {
      try {
        shareAndConfigureProject(p, null);
      }
      catch (Exception e) {
        LOGGER.error(e.getMessage());
      }
    }
    return null;
  }
}
