/*
 * Moves FESA documents to a FESA version the user selects; the page starts from the version of the
 * first file. On finish, a warning dialog must be accepted first. A forked task then waits for a
 * running validation job and for update jobs. For each file it runs the updater and the document
 * fixer, logs the result, refreshes the project and waits for the auto build. A synchronization
 * job then covers all files. Errors go into the inherited failures map, from which
 * computeReturnCode builds the result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.update.Updater;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.UpdateWarningDialog;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A {@link UpdateVersionWizard} is open when the user wants to change the version of one or many device class(s). It
 * contains only one {@link VersionSelectionPage} to select the version to jump
 * 
 */
public class UpdateVersionWizard extends FesaFilesWizard {

	/** gsi.fesa.utils.logging */
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UpdateVersionWizard.class.getName());
	/**
	 * Looked up once when the class loads and shared by every wizard instance.
	 */
	private static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);
	/** a {@link VersionSelectionPage} to select the version to jump */
	private VersionSelectionPage fesaVersionSelectionPage;
	/**
	 * Jobs with this name are awaited before updating, but only when a validation job is found.
	 */
	private final String UPDATE_JOB_NAME = "Update Progress";

	/**
	 * Constructor
	 * 
	 * @param fesaFiles
	 */
	public UpdateVersionWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	@Override
	public void addPages() {
		// Stays null when there are no files or the first file can't be read, and the page gets
		// that null.
		Version fesaVersion = null;
		if (!fesaFiles.isEmpty()) {
			try {
				fesaVersion = PluginUtils.toFesaDocument(fesaFiles.get(0)).read().getFesaVersion();

			} catch (FesaException e) {
				LOGGER.error("Unable to get FESA version of file " + fesaFiles.get(0), e);
			}
		}
		fesaVersionSelectionPage = new VersionSelectionPage(fesaVersion, false, fesaFiles);
		addPage(fesaVersionSelectionPage);
	}

	@Override
	public boolean performFinish() {
		try {
			final Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();
			Version lowestVersion = fesaVersionSelectionPage.getLowestFesaVersion();
			UpdateWarningDialog updateWarningDialog = ServiceLocator.getService(UpdateWarningDialog.class);
			// Declining returns true, so the wizard closes without updating anything.
			if (!updateWarningDialog.openUpdateWarningDialog(getShell(), lowestVersion, fesaVersion)) {
				return true;
			}
			final Map<String, Version> productVersions = fesaVersionSelectionPage.getProductVersions();
			getContainer().run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// find(null) returns all jobs. Update jobs are joined only inside the
					// validation branch, so with no validation job running, update jobs are not
					// awaited.
					for (Job job : Job.getJobManager().find(null)) {
						if (job.getName().equals("FESA validation job")) {
							monitor.beginTask("Waiting for " + job.getName() + " to finish", 1);
							job.join();
							for (Job updateJob : Job.getJobManager().find(null)) {
								if (updateJob.getName().equals(UPDATE_JOB_NAME)) {
									updateJob.join();
								}
							}
							monitor.worked(1);
						}
					}

					String message = Messages.get(Message.UPDATE_VERSION_PROCESS);
					Updater updater = ServiceLocator.getService(Updater.class);
					try {
						monitor.beginTask(message, fesaFiles.size());
						for (IFile f : fesaFiles) {
							IProject p = f.getProject();
							monitor.setTaskName(message + " " + f.getName());
							FesaDocument d = new FesaDocument(f.getLocationURI());
							try {
								updater.update(d, fesaVersion, productVersions);
								DOCUMENT_FIXER.fix(d);
								FesaEntity entity = d.read();
								// Stays empty for documents that are not instantiations, which
								// take the shorter log message.
								String fecName = "";
								if (entity instanceof InstantiationClass) {
									InstantiationClass instantiation = (InstantiationClass) entity;
									fecName = instantiation.getFecName();
									LOGGER.info("{}: {} is updated to FESA version {}", fecName, f.getName(),
											fesaVersion);

								} else {
									LOGGER.info("{} is updated to FESA version {}", f.getName(), fesaVersion);
								}
								p.refreshLocal(IResource.DEPTH_INFINITE, null);
								// Waits for the automatic build to settle before the next file is
								// updated.
								Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
							} catch (Exception e) {
								// A failed file is recorded, and the loop goes on with the
								// remaining files.
								failures.put(f, e);
							}

							monitor.worked(1);
						}
						// Synchronize and refresh each FESA file
						SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
						// Runs even if some files failed, since per-file errors are caught inside
						// the loop.
						synchJob.runInWorkspace(monitor);
					} catch (Exception e) {
						// A failure outside the per-file handling, such as in synchronization, is
						// recorded for every file.
						for (IFile f : fesaFiles) {
							failures.put(f, e);
						}
					} finally {
						monitor.done();
					}
				}
			});
		} catch (Exception e) {
			// Covers errors from the dialog lookup or the container run, and marks all files as
			// failed.
			for (IFile f : fesaFiles) {
				failures.put(f, e);
			}
		}

		return computeReturnCode();
	}

}
