package cern.fesa.plugin.handler;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.utils.service.ServiceLocator;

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
 * Handler class used to remove definition of deviceinstances belonging to a particular InstantiationUnit from 
 * LabDB.
 *
 */
public class RemoveInstancesInstantiationClass extends BaseHandler {
	
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(RemoveInstancesInstantiationClass.class.getName());
	private LabDataBaseManager dataBaseManager = ServiceLocator.getService(LabDataBaseManager.class); 

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = this.retrieveFesaFiles(event);

		if (!fesaFiles.isEmpty()) {
			// Each file has its own try, so a failing file is logged, without the stack trace, and
			// the remaining files are still processed.
			for (IFile f : fesaFiles) {
				try {
					MessageBox dialog =
							new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION
									| SWT.OK | SWT.CANCEL);
					dialog.setText("Confirm deletion in FESA database");
					dialog.setMessage("Are you sure to remove all the FESA device-instances in " + f.getName()
							+ " from the FESA database? This might affect the LSA database as well.");
					// Only the OK button proceeds. Any other outcome is logged as nothing removed.
					if (dialog.open() == SWT.OK) {
						FesaDocument d = PluginUtils.toFesaDocument(f);
						FesaEntity entity = d.read();
						// A document that is not an InstantiationClass raises ClassCastException,
						// which ends up in the catch below.
						InstantiationClass instance = (InstantiationClass) entity;
						if (instance != null) {
							// Removal is keyed by the server name only.
							dataBaseManager.removeInstantiationUnit(instance.getServerName());
						}
						f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
					}
					else {
						LOGGER.info("NO device-instances in " + f.getName() + " were removed from the FESA database.");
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
