/*
 * Extracts device instance files for deploy units. The user picks a release environment, when any
 * exist, and then the instantiations to extract for each selected file. On finish, each chosen
 * instantiation gets a FEC folder and an instance file extracted from the database, with
 * confirmation before an existing file is overwritten. The project is then refreshed and the file
 * opened in the instantiation editor. Errors are collected per file in the inherited failures map
 * and turned into the result by computeReturnCode. Synchronization runs only if at least one file
 * was extracted.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import cern.fesa.plugin.wizard.page.InstantiationUnitSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Open this wizard to extract the instantiation instance of a deploy unit.
 */
public class ExtractWizard extends FesaFilesWizard {
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExtractWizard.class.getName());
	private EnvironmentSelectionPage environmentSelectionPage;
	private InstantiationUnitSelectionPage serverNameSelectionPage;
	/**
	 * Starts as null, so the first pass through the environment page always refreshes the instance
	 * list.
	 */
	private ReleaseEnvironment lastSelectedReleaseEnvironment;

	/**
	 * Constructor
	 * 
	 * @param fesaFiles
	 */
	public ExtractWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	@Override
	public void addPages() {
		ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		List<ReleaseEnvironment> environments = releaseManager.getReleaseEnvironments();
		// With no environments the environment page is never created and stays null, so the check
		// in getNextPage never matches a real page.
		if (!environments.isEmpty()) {
			environmentSelectionPage = new EnvironmentSelectionPage(environments, "extract the instance(s).");
			addPage(environmentSelectionPage);
		}
		serverNameSelectionPage = new InstantiationUnitSelectionPage(fesaFiles);
		addPage(serverNameSelectionPage);
	}

	@Override
	public IWizardPage getNextPage(final IWizardPage page) {
		if (page == environmentSelectionPage) {
			// Refreshes only when the choice changed, for example on the first visit or on
			// switching environments; going back and forth on one environment keeps the loaded
			// instances.
			if (!environmentSelectionPage.getSelectedEnvironment().equals(lastSelectedReleaseEnvironment)) {
				lastSelectedReleaseEnvironment = environmentSelectionPage.getSelectedEnvironment();
				serverNameSelectionPage.refreshInstances();
			}
		}
		return super.getNextPage(page);
	}

	@Override
	public boolean performFinish() {
		// Not forked, so the runnable runs on the UI thread, where it opens the overwrite dialog
		// and the editors.
		try {
			// Extract the instances's files
			getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					InstantiationManager instantiationManager = ServiceLocator
							.getService(InstantiationManager.class);
					DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
					try {

						final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getActivePage();
						String message = Messages.get(Message.EXTRACT_PROCESS);

						boolean instanceExtracted = false;
						for (IFile f : fesaFiles) {
							IProject duProject = f.getProject();
							FesaDocument duFile = new FesaDocument(f.getLocationURI());

							List<InstantiationDefinition> instantiations = serverNameSelectionPage
									.getInstantiations(f);
							// Progress restarts for every file, with one unit per instantiation of
							// that file.
							monitor.beginTask(message + "...", instantiations.size());
							for (final InstantiationDefinition data : instantiations) {
								try {
									monitor.setTaskName(message + " " + data.getServerName());
									File fecFolder = instantiationManager.createFec(duFile, data.getFecName(),
											data.getFecConfig());
									FesaDocument instantiationFile = new FesaDocument(fecFolder,
											"DeviceData_" + data.getDeployUnitName() + ".instance");
									// If the user declines the overwrite, instantiationFile still
									// points to the existing file, which is opened below without
									// being extracted again.
									if (!instantiationFile.exists() || MessageDialog.openConfirm(getShell(),
											Messages.getError(ErrorMessage.FILE_EXISTS),
											Messages.getError(ErrorMessage.FILE_OVERWRITE, instantiationFile.getName()))) {
										instantiationFile = dataBaseManager.extractInstantiation(data, fecFolder);
										instanceExtracted = true;
									}

									// The workspace must see the new files before the IFile lookup
									// and the editor open.
									duProject.refreshLocal(IResource.DEPTH_INFINITE, null);
									if (instantiationFile != null) {
										// The editor input is looked up under src/test/<FEC name>
										// inside the deploy unit project.
										IFile instanceFile = duProject.getFolder("src").getFolder("test")
												.getFolder(data.getFecName()).getFile(instantiationFile.getName());

										page.openEditor(new FileEditorInput(instanceFile),
												"cern.fesa.plugin.editor.instantiationClassEditor");
									}
								} catch (PartInitException exception) {
									// An editor that fails to open is only logged; the file is not
									// marked as failed.
									LOGGER.error("Could not open instance file in the editor.", exception);
								} catch (Exception exception) {
									// Any other error is recorded against the current file, and
									// the loop goes on with the next instantiation.
									failures.put(f, exception);
								}
								// Counted even when the instantiation failed, so progress always
								// reaches the total.
								monitor.worked(1);
							}
						}

						if (instanceExtracted) {
							SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
							synchJob.runInWorkspace(monitor);
						}

					} catch (CoreException e) {
						// A synchronization failure is only logged and is not added to failures.
						LOGGER.error("Could not synchronize DU " + e.getMessage());
					} finally {
						monitor.done();
					}
				}
			});
		} catch (Exception e) {
			// A failure of the whole runnable marks every selected file as failed.
			for (IFile f : fesaFiles) {
				failures.put(f, e);
			}
		}
		return computeReturnCode();
	}

}
