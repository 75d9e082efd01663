/*
 * Creates a new workspace project and configures it as a long-running operation: create and open
 * the project, add the class or deploy-unit nature according to its type, apply CDT settings and,
 * if requested, share it in the repository. Every exception is logged and rethrown wrapped in
 * InvocationTargetException, as IRunnableWithProgress expects, and the monitor is closed in all
 * cases.
 */
package cern.fesa.plugin.runnable;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.ClassProjectNature;
import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ConfigureProjectRunnable implements IRunnableWithProgress
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ConfigureProjectRunnable.class
                                                      .getName());
  /**
   * Looked up once when the class loads and shared by all instances.
   */
  private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator
      .getService(RepositoryManager.class);

  private final IProject project;
  private final ProjectType type;
  /**
   * When true, run also shares the project in the repository and sets up its ignore list.
   */
  private final boolean shared;

  public ConfigureProjectRunnable(IProject project, ProjectType type, boolean shared)
  {
    this.project = project;
    this.type = type;
    this.shared = shared;
  }

  @Override
  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
  {
    try
    {
      monitor.beginTask(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), IProgressMonitor.UNKNOWN);

      IWorkspace workspace = project.getWorkspace();

      IProjectDescription description = workspace.newProjectDescription(project.getName());

      // Fails if the project already exists; like every failure here, that reaches the caller.
      project.create(description, null);

      // The project must be open before natures and CDT settings can be added to it.
      project.open(IResource.FORCE, monitor);

      // Types other than the two handled get no extra nature but still receive CDT settings.
      switch (type)
      {
        case CLASS_PROJECT:
          ClassProjectNature.addClassNature(project, monitor);
          break;

        case DEPLOY_UNIT_PROJECT:
          DeployUnitProjectNature.addDeployUnitNature(project, monitor);
          break;

        default:
          break;
      }

      CDTProjectManager.configureCDTSettings(project);

      if (shared)
      {
        // Restarts the progress task only to show a new label for the sharing step.
        monitor.beginTask(Messages.get(Message.SHARING_IN_REPOSITORY), IProgressMonitor.UNKNOWN);

        // Uses the project's location on disk, which exists only after create and open above.
        File projectRoot = project.getLocation().toFile();
        REPOSITORY_MANAGER.shareProject(projectRoot, type, true);
        REPOSITORY_MANAGER.configureIgnore(projectRoot);

        // Refreshes the directory so that files written by sharing show up in the workspace.
        PluginUtils.refreshDirectory(projectRoot);
      }
    }
    catch (Exception e)
    {
      LOGGER.error("Could not import new project into workspace: {}", e.getMessage());
      throw new InvocationTargetException(e, "Could not import new project into workspace: " + e.getMessage());
    }
    finally
    {
      // Runs on both success and failure, so the progress display always ends.
      monitor.done();
    }
  }
}
