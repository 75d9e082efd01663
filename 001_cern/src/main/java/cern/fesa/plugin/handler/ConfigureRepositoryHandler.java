/*
 * Places each selected project under version control and sets its ignore rules through the
 * RepositoryManager service. shareAndConfigureProject is public and static, so it can be called
 * with extra ignore lines. execute calls it once per selected project with none, logs only the
 * message of any exception, and goes on to the next project.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.repository.GitUtils;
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

public class ConfigureRepositoryHandler
  extends BaseHandler
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ConfigureRepositoryHandler.class.getName());
  
  /**
   * Steps run in this order: share if needed, write the ignore rules, add the project files, set
   * the folder ignore rules, then refresh. Nothing is committed; the user must commit, as the
   * final log line says.
   */
  public static void shareAndConfigureProject(IProject p, String additionalIgnore)
    throws FesaException, CoreException
  {
    RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);
    
    File projectRoot = p.getLocation().toFile();
    String projectName = p.getName();
    
    ProjectType projectType = FesaProjectNature.getProjectType(p);
    // Sharing is skipped for a project that is already a working copy, so calling this again on
    // one project does not share it twice.
    if (!repositoryManager.isProjectWorkingCopy(projectRoot, projectType)) {
      repositoryManager.shareProject(projectRoot, projectType, false);
    }
    String ignore = repositoryManager.getDefaultIgnoreSettings();
    if (additionalIgnore != null) {
      // Extra lines are appended after a newline: defaults "a" plus "b" become "a\nb".
      ignore = ignore + "\n" + additionalIgnore;
    }
    repositoryManager.configureIgnore(p.getLocation().toFile(), ignore);
    
    File dotProject = new File(projectRoot, ".project");
    File dotCProject = new File(projectRoot, ".cproject");
    File changelog = new File(projectRoot, "changelog.txt");
    // The three files are built from paths alone; whether each exists is not checked before
    // passing them to add.
    repositoryManager.add(projectRoot, new File[] { dotProject, dotCProject, changelog });
    
    GitUtils.configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);
    
    // Lets the workspace see files written by the repository steps.
    p.refreshLocal(IResource.DEPTH_ONE, null);
    
    LOGGER.info("Project {} is shared into the repository. Please commit the required files to finalize the procedure.", new Object[] { p.getName() });
  }
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    List<IProject> projects = retrieveProjects(event);
    for (IProject p : projects) {
      try
      {
        shareAndConfigureProject(p, null);
      }
      catch (Exception e)
      {
        // Only the message is logged; the stack trace is dropped.
        LOGGER.error(e.getMessage());
      }
    }
    return null;
  }
}
