/*
 * Opens the new-deploy-unit wizard for one selected FESA class design and logs whether a deploy
 * unit came out of it. The nested validator checks a proposed deploy-unit name. It returns either
 * an error text or null, which is the contract JFace input dialogs expect. It is self-contained
 * and can be given to any dialog that takes an IInputValidator.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewDeployUnitProjectWizard;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class CreateDeployUnitForClassHandler
  extends BaseHandler
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateDeployUnitForClassHandler.class.getName());
  
  /**
   * Checks run in a fixed order and the first failure wins: empty, too long, bad format, then a
   * clash with an existing workspace project. A null return means the name is accepted.
   */
  public static class DeployUnitNameValidator
    implements IInputValidator
  {
    public DeployUnitNameValidator() {}
    
    public String isValid(String newText)
    {
      FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(newText, ProjectType.DEPLOY_UNIT_PROJECT);
      if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY) {
        return Messages.getError(ErrorMessage.NAME_EMPTY, new Object[] { "Deploy-unit name" });
      }
      if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG) {
        return Messages.getError(ErrorMessage.NAME_TOO_LONG, new Object[] { "Deploy-unit name" });
      }
      if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR) {
        // The error text cites the expected name pattern alongside the field label.
        return Messages.getError(ErrorMessage.NAME_INCORRECT, new Object[] { "Deploy-unit name", "[A-Z][A-Za-z0-9_]*" });
      }
      // The workspace lookup runs only for names that have passed all format checks.
      if (PluginUtils.workspaceContainsProject(newText)) {
        return Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, new Object[] { newText });
      }
      return null;
    }
  }
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    // Files arrive already saved. If the user cancels the save, the list is empty and the size
    // check below logs an error.
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (fesaFiles.size() != 1)
    {
      LOGGER.error("Selection must contain only one file");
    }
    else
    {
      // The document is opened from the file's location on disk, and isDesignClass decides whether
      // the file is a class design.
      FesaDocument fesaDocument = new FesaDocument(fesaFiles.get(0).getLocation().toFile());
      if (!fesaDocument.isDesignClass())
      {
        LOGGER.error("Selection must be a FESA class");
      }
      else
      {
        try
        {
          // This cast is only reached for documents that isDesignClass accepted.
          DesignClass fesaClass = (DesignClass)fesaDocument.read();
          NewDeployUnitProjectWizard newDUWizard = new NewDeployUnitProjectWizard(fesaClass);
          WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), newDUWizard);
          // open blocks until the wizard closes and returns its return code.
          int rc = wizard.open();
          FesaDocument deployUnitDocument = newDUWizard.getCreatedDeployUnit();
          // Counts as created only when the dialog closes with OK and the wizard reports a
          // document.
          if ((rc == Window.OK) && (deployUnitDocument != null)) {
            LOGGER.info("Deploy-unit successfully created");
          } else {
            LOGGER.warn("Deploy-unit was not created");
          }
        }
        catch (FesaException e)
        {
          LOGGER.error("Error creating deploy-unit", e);
        }
      }
    }
    return null;
  }
}
