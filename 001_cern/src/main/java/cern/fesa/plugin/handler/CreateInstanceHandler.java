/*
 * Opens the create-instance wizard for exactly one selected FESA file, after its editors are
 * saved. Zero or several files, including the empty list left by a cancelled save, only log an
 * error.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.CreateInstanceWizard;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class CreateInstanceHandler
  extends BaseHandler
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateInstanceHandler.class.getName());
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (fesaFiles.size() != 1)
    {
      LOGGER.error("Selection must contain only one file");
    }
    else
    {
      // The one-element list is handed to the wizard as a whole.
      CreateInstanceWizard createInstanceWizard = new CreateInstanceWizard(fesaFiles);
      WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), createInstanceWizard);
      // The return code of the dialog is ignored, so the outcome is not logged.
      wizard.open();
    }
    return null;
  }
}
