/*
 * Exports each given FESA document with its dependencies to the database, once for every FEC name
 * in the list, as a workspace job. For each file and FEC pair, the document is loaded and
 * validated again before the release manager's exportAllToDatabase is called. Exceptions go into
 * the inherited failures map, and computeReturnStatus gives the result.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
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

public class ExportAllJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExportAllJob.class.getName());

    private static String JOB_NAME = "FESA export class, deploy-unit, instance file job";

    /**
     * FEC names are used as given. An empty list means no export and no failure for any file.
     */
    private final List<String> fecs;

    public ExportAllJob(List<IFile> fesaFiles, List<String> fecs) {
        super(JOB_NAME, fesaFiles);
        this.fecs = fecs;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.EXPORT_PROCESS);
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                // For example, 2 files and 3 FECs give 6 export attempts. Each attempt has its own
                // try, so one failing FEC does not stop the others.
                for (String fec : fecs) {
                    try {
                        FesaDocument d = new FesaDocument(f.getLocationURI());
                        if (isValid(f, d, SubMonitor.convert(monitor, message, 100))) {
                            monitor.subTask(message + " " + f.getName());
                            ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                            // A false result logs nothing and is not recorded in failures.
                            if (releaseManager.exportAllToDatabase(d, fec)) {
                                LOGGER.info("{} and its dependencies are exported to the database", f.getName());
                            }
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                    } catch (Exception e) {
                        failures.put(f, e);
                    }
                }
                // Progress counts one unit per file, whatever the number of FECs.
                monitor.worked(1);
            }
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
}
