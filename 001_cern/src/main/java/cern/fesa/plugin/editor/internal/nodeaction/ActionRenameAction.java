/*
 * Renames a real-time or server action element in the design document and carries the new name
 * into the action's C++ source files. The constructor builds the design model from the element's
 * owner document. run checks that the model may be edited, then opens ActionRenameWizard inside a
 * begin/end node-action pair, giving the wizard this action, the design and the element.
 * renameAction sets the new name attribute and has the design rename references to the action. It
 * then calls refactor, which rewrites the matching .cpp and .h files and moves them to the new
 * name.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.wizard.ActionRenameWizard;
import cern.fesa.utils.file.FileUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Element;

/**
 * Rename Action
 * 
 */
public class ActionRenameAction extends BaseAction {

  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ActionRenameAction.class.getName());

  /**
   * The action name.
   */
  private static final String RENAME_ACTION = "Rename Action";

  /**
   * Action element.
   */
  private final Element actionElem;

  /**
   * Design.
   */
  private DesignClass design;

  /**
   * For an action named Acq, Acq.cpp and Acq.h are processed.
   */
  private static final String[] CPP_EXTENSION = {".cpp", ".h"};

  /**
   * Action rename action.
   * 
   * @param manager
   *          Manager.
   * @param elem
   *          Element to be renamed.
   */
  public ActionRenameAction(final AbstractNodeActionManager manager, final Element elem) {
    super(manager, "Rename Action...");
    actionElem = elem;
    try {
      // On a FesaException design stays null, and run then opens no wizard.
      design = (DesignClass) FesaEntityFactory.newFesaEntity(elem.getOwnerDocument());
    } catch (FesaException e) {
      LOGGER.error(e.getMessage());
    }
  }

  /**
   * @return String of RENAME_ACTION constant.
   */
  public String getUndoDescription() {
    return RENAME_ACTION;
  }

  /**
   * Renames the selected action.
   * 
   * @param newName
   *          New action name
   */
  public void renameAction(final String newName) {
    // Read before being overwritten, because both the reference renaming and the file lookup need
    // it.
    String previousName = actionElem.getAttribute("name");

    try {
      // Exceptions from the later steps are only logged, so the element keeps the new name even if
      // refactoring fails.
      actionElem.setAttribute("name", newName);
      String className = design.getName();
      IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
      IProject project = workspaceRoot.getProject(className);
      // Sources are looked up under src/<class name> in the workspace project that has the design
      // class's name.
      IFolder codeFolder = project.getFolder("src").getFolder(className);

      final String tag = actionElem.getTagName();
      // The tag decides which references are renamed and which subfolder is searched. Any other
      // tag renames no references and searches src/<class name> itself.
      if (tag.equals("rt-action") || tag.equals("abstract-rt-action")) {
        design.renameRtActionRefs(previousName, newName);
        codeFolder = codeFolder.getFolder("RealTime");
      } else if (tag.equals("get-server-action") || tag.equals("set-server-action")) {
        design.renameServerActionRefs(previousName, newName);
        codeFolder = codeFolder.getFolder("Server");
      }

      refactor(codeFolder, previousName, newName);
    } catch (Exception e) {
      LOGGER.error("Could not rename action: {}", e.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.action.Action#run()
   */
  public void run() {
    if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
      manager.beginNodeAction(this);
      // begin and end still stay paired when design is null.
      if (design != null) {
        ActionRenameWizard actionRenameWizard = new ActionRenameWizard(this, design, actionElem);
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        WizardDialog wizard = new WizardDialog(shell, actionRenameWizard);
        wizard.open();
      }
      manager.endNodeAction(this);
    }
  }

  private void refactor(final IFolder codeFolder, final String previousName, final String newName)
          throws IOException, CoreException {
    for (String extension : CPP_EXTENSION) {
      IFile oldFile = codeFolder.getFile(previousName + extension);
      IFile newFile = codeFolder.getFile(newName + extension);

      // A missing file is skipped.
      if (oldFile.exists()) {
        File file = oldFile.getLocation().toFile();

        // The old name and its replacement are quoted, so characters such as . or $ in them are
        // taken literally.
        String content = FileUtils.readFile(file);
        // Only whole identifiers named previousName are replaced: renaming Acq to Read leaves
        // AcqHelper as it is.
        content = content.replaceAll("\\b" + Pattern.quote(previousName) + "\\b", Matcher.quoteReplacement(newName));
        FileUtils.writeFile(file, content);

        // The file was changed through java.io, so the workspace is refreshed to match the disk
        // before the move.
        oldFile.refreshLocal(IResource.DEPTH_ZERO, null);
        // If the move fails, for example because the target already exists, the CoreException
        // aborts the loop and renameAction logs it.
        oldFile.move(newFile.getFullPath(), true, true, null);
      }
    }
  }
}
