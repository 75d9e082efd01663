package cern.fesa.plugin.handler;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

/**
 * Handler class used to remove the FESA Database reference from InstantiationUnit XML.
 * 
 *
 */
public class RemoveIDsInstantiationClass extends BaseHandler {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(RemoveIDsInstantiationClass.class.getName());

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = this.retrieveFesaFiles(event);

		if (!fesaFiles.isEmpty()) {
			// Each file has its own try, so one failing file does not skip confirmation for the
			// files after it.
			for (IFile f : fesaFiles) {
				try {
					MessageBox dialog =
							new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION
									| SWT.OK | SWT.CANCEL);
					dialog.setText("Confirm database ID removal");
					dialog.setMessage("Are you sure to remove all the FESA database IDs from " + f.getName()
							+ "? This will affect the LSA database as well.");
					// Cancel or closing the dialog leaves the file untouched.
					if (dialog.open() == SWT.OK) {
						FesaDocument d = PluginUtils.toFesaDocument(f);
						// Files that do not convert to a FesaDocument still get their project
						// refreshed.
						if (d != null) {
							LabDataBaseManager.removeDeviceInstanceIDs(d);
						}
						// Refresh so the workspace sees the XML rewritten on disk.
						f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
					}
				}
				catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
			}

		}

		return null;
	}

}
