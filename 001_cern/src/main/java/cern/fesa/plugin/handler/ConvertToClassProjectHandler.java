/*
 * Converts each selected project to a FESA class project. It adds the class nature, applies the
 * CDT build settings, shares the Eclipse project settings through the inherited helper, then
 * refreshes. When a step fails, the project name is logged and the next project is tried, and
 * steps already applied on the failed project stay in place.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.ClassProjectNature;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ConvertToClassProjectHandler
  extends ConvertToFesaProject
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ConvertToClassProjectHandler.class.getName());
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    List<IProject> projects = retrieveProjects(event);
    IProject[] projectArray;
    // The list is copied to an array and walked in selection order; an empty selection makes this
    // a no-op.
    int count = (projectArray = projects.toArray(new IProject[0])).length;
    for (int i = 0; i < count; i++)
    {
      IProject project = projectArray[i];
      try
      {
        ClassProjectNature.convertToClassNature(project, null);
        
        // Runs after the nature change, since the CDT settings are applied to the project once it
        // has been converted.
        CDTProjectManager.configureCDTSettings(project);
        
        shareEclipseProjectSettings(project);
        
        project.refreshLocal(IResource.DEPTH_ONE, null);
      }
      catch (CoreException|BuildException|FesaException e)
      {
        // Only the project name is logged; the exception itself is not recorded.
        LOGGER.error("Could not convert project {} to class project", new Object[] { project.getName() });
      }
    }
    return null;
  }
}
