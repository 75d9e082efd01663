/*
 * Collects what a FESA command should act on, either from a context-menu selection or, when the
 * triggering SWT event did not come from a menu item, from the file open in the active editor.
 * retrieveProjects yields projects. retrieveFesaFiles and retrieveInstances share one private
 * collector, which turns a selected project into its main .design or .deploy file according to its
 * nature. retrieveInstances further expands each .deploy file into the .instance files of its test
 * folders. Both file methods then have the IDE save any open editors on those files. When the
 * trigger is not an SWT Event, every result is an empty list.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.ClassProjectNature;
import cern.fesa.plugin.core.DeployUnitProjectNature;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

public abstract class BaseHandler
  extends AbstractHandler
{
  /**
   * Console logger for this class only; each subclass declares its own LOGGER.
   */
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(BaseHandler.class.getName());
  
  /**
   * Menu items go through IDE.computeSelectedResources, which can adapt selected objects to
   * resources; selected files contribute their project, and folders are skipped. Nothing is
   * deduplicated: two files of one project add that project twice.
   */
  protected List<IProject> retrieveProjects(ExecutionEvent event)
  {
    List<IProject> projects = new ArrayList();
    Object trigger = event.getTrigger();
    if ((trigger instanceof Event))
    {
      Event ev = (Event)trigger;
      // A MenuItem widget marks a context-menu invocation; any other widget falls back to the
      // active editor.
      if ((ev.widget instanceof MenuItem))
      {
        IStructuredSelection selection = (IStructuredSelection)HandlerUtil.getActiveMenuSelection(event);
        List<?> resources = IDE.computeSelectedResources(selection);
        for (Object o : resources) {
          if ((o instanceof IProject))
          {
            projects.add((IProject)o);
          }
          else if ((o instanceof IFile))
          {
            IProject project = ((IFile)o).getProject();
            if (project != null) {
              projects.add(project);
            }
          }
        }
      }
      else
      {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        
        // Only an active editor open on a workspace file gives a project.
        if (editor != null && editor.getEditorInput() instanceof IFileEditorInput)
        {
          IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
          
          projects.add(input.getFile().getProject());
        }
      }
    }
    // An empty result is only logged: callers always get a list, never null, and must handle the
    // empty case themselves.
    if (projects.isEmpty()) {
      LOGGER.info("No projects could be retrieved");
    }
    return projects;
  }
  
  /**
   * Unlike retrieveProjects, this reads the raw selection list without adapting it, then saves the
   * files before returning them.
   */
  protected List<IFile> retrieveFesaFiles(ExecutionEvent event)
  {
    List<IFile> files = retrieveFesaFilesNonCheck(event);
  
    return ensureFileSaved(files);
  }
  
  protected List<IFile> retrieveInstances(ExecutionEvent event)
  {
    List<IFile> files = retrieveInstancesNonCheck(event);
    
    return ensureFileSaved(files);
  }
  
  /**
   * Selected files are kept whatever their extension, and folders or other objects are ignored. A
   * project without a class or deploy-unit nature is logged and skipped, so the list can be
   * shorter than the selection.
   */
  private List<IFile> retrieveFesaFilesNonCheck(ExecutionEvent event)
  {
    List<IFile> files = new ArrayList<>();
  
    Object trigger = event.getTrigger();
    if ((trigger instanceof Event))
    {
      Event ev = (Event)trigger;
      if ((ev.widget instanceof MenuItem))
      {// context-menu event
        final IStructuredSelection selection = (IStructuredSelection)HandlerUtil
            .getActiveMenuSelection(event);
        for (Object o : selection.toList())
        {
          if ((o instanceof IFile))
          {
            files.add((IFile)o);
          }
          else if ((o instanceof IProject))
          {// a project was selected: use its main FESA file
            IProject project = (IProject)o;
            try
            {
              // Only a file handle is added; whether the .design or .deploy file exists is not
              // checked here.
              files.add(retrieveFesaFileFromProject(project));
            }
            catch (CoreException e)
            {
              LOGGER.error("Could not retrieve project nature for {}", project.getName());
            }
            catch (FesaException e)
            {
              LOGGER.error("Project nature not supported for {}", project.getName());
            }
          }
        }
      }
      else
      {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
      
        // Only an active editor open on a workspace file gives a file.
        if (editor != null && editor.getEditorInput() instanceof IFileEditorInput)
        {
          IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
        
          files.add(input.getFile());
        }
      }
    }
    return files;
  }
  
  /**
   * A .deploy file is replaced by the .instance files found in src/test/<F>/, for each subfolder F
   * holding F + "Timing.xml". A .instance file is kept, and other files are dropped. Example:
   * src/test/FEC1/FEC1Timing.xml beside FEC1/a.instance yields a.instance.
   */
  private List<IFile> retrieveInstancesNonCheck(ExecutionEvent event)
  {
    List<IFile> files = retrieveFesaFilesNonCheck(event);
    List<IFile> instances = new ArrayList<IFile>();
    for (IFile f : files)
    {
      final String fileName = f.getName();
      if (fileName.endsWith(".deploy"))
      {
        IProject p = f.getProject();
        IFolder testFolder = p.getFolder("src").getFolder("test");
        IResource[] resources;
        try
        {
          int length = (resources = testFolder.members()).length;
          for (int i = 0; i < length; i++)
          {
            IResource r = resources[i];
            if ((r instanceof IFolder)) {
              // Subfolders without their matching Timing.xml file are not searched.
              if (((IFolder)r).getFile(r.getName() + "Timing.xml").exists())
              {
                IFolder instanceFolder = (IFolder)r;
                IResource[] folderMembers;
                int folderMemberCount = (folderMembers = instanceFolder.members()).length;
                for (int j = 0; j < folderMemberCount; j++)
                {
                  IResource resource = folderMembers[j];
                  if (resource.getName().endsWith(".instance")) {
                    instances.add((IFile)resource);
                  }
                }
              }
            }
          }
        }
        catch (CoreException e) {
          // skip deploy units whose test folder cannot be read
        }
      }
      else if (fileName.endsWith(".instance"))
      {
        instances.add(f);
      }
    }
    return instances;
  }
  
  /**
   * The class nature is tested first, so a project carrying both natures maps to its .design file.
   * Example: class project Foo gives src/Foo.design. Neither nature throws FesaException.
   */
  private IFile retrieveFesaFileFromProject(IProject project)
    throws FesaException, CoreException
  {
    if (project.hasNature(ClassProjectNature.NATURE_ID))
    {// class project
      return project.getFolder("src").getFile(project.getName() + ".design");
    }
    if (project.hasNature(DeployUnitProjectNature.NATURE_ID))
    {// deploy-unit project
      return project.getFolder("src").getFile(project.getName() + ".deploy");
    }
    throw new FesaException();
  }
  
  /**
   * The IDE prompts the user before saving (confirm = true). When saving is refused or cancelled,
   * the empty list makes the calling command do nothing.
   */
  private List<IFile> ensureFileSaved(List<IFile> files)
  {
    if (IDE.saveAllEditors(files.toArray(new IResource[files.size()]), true)) {
      return files;
    }
    return Collections.emptyList();
  }
}
