/*
 * Opens the release wizard for the FESA files selected when the command runs. An empty selection
 * does nothing. If the DEV check matches, only an error is logged and no dialog is shown.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.plugin.wizard.ReleaseWizard;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler class used to release versions. */
public class ReleaseHandler extends BaseHandler {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ReleaseHandler.class.getName());
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = this.retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()){
			if(PluginUtils.containsDEVversion(fesaFiles)){
				LOGGER.error("DEV versions may not be released.");
			}
			else{
				ReleaseWizard releaseWizard = new ReleaseWizard(fesaFiles);
				// Dialog.open() blocks by default, so execute returns only after the release
				// wizard has been closed.
				WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), releaseWizard);
				wizard.open();
			}
		}
		return null;
	}
	
}
