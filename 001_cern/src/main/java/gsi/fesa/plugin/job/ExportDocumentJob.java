/*
 * Exports each given FESA document to the database by hand in a workspace job. Documents in the
 * Production state that are not instances are refused with an error log. The state comes from
 * LabUtils.determineFESADocumentState, which is asked only after the document passes validation.
 * Exceptions are kept per file in the inherited failures map, and the result comes from
 * computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class ExportDocumentJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExportDocumentJob.class.getName());

    private static String JOB_NAME = "FESA export document job";

    public ExportDocumentJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.EXPORT_PROCESS);
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    if (isValid(f, d, SubMonitor.convert(monitor, message, 100))) {
                        monitor.subTask(message + " " + f.getName());

                        // A null state would throw at the equals call below. That exception is
                        // caught and kept as this file's failure.
                        String state = LabUtils.determineFESADocumentState(d);
                        // For example, a design class in Production is refused. The same class in
                        // any other state, or an instance in Production, goes to the export
                        // branch.
                        if (state.equals("Production") && !d.isInstantiationClass()) {
                            FesaEntity entity = d.read();
                            // A Production document that is neither a design class nor a deploy
                            // unit is skipped with no log at all.
                            if (entity instanceof DesignClass) {
                                // The refusal is only logged and is not recorded in failures, so
                                // it does not change the returned status.
                                LOGGER.error("{} is operational and can not be exported to the database manually.\n" +
                                        "The database export is included in the FESA class release procedure.", f.getName());
                            } else if (entity instanceof DeployUnit) {
                                LOGGER.error("{} is operational and can not be exported to the database manually.\n" +
                                        "The database export is included in the FESA deploy-unit release procedure.", f.getName());
                            }
                        } else {
                            DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
                            // Exports an instance as it is, anything else for the "x86_64" platform. A
                            // false result is only logged and is not added to failures, so it does not
                            // change the returned status.
                            if (d.isInstantiationClass() ? dataBaseManager.export(d) : dataBaseManager.export(d, "x86_64")) {
                                LOGGER.info("{} is exported to the database.", f.getName());
                            } else  {
                                LOGGER.error("{} could NOT be exported to the database.", f.getName());
                            }
                        }
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }
                monitor.worked(1);
            }
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
}
