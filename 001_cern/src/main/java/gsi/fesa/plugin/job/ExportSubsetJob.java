/*
 * Exports design classes, deploy units and instance documents to the database in a workspace job.
 * The export call is chosen by the entity type read from each file. Only design classes are
 * validated before export; deploy units and instances are exported directly, and other entity
 * types are skipped. Exceptions are kept per file in the inherited failures map.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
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

public class ExportSubsetJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExportSubsetJob.class.getName());

    private static String JOB_NAME = "FESA export subset job";

    public ExportSubsetJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.EXPORT_PROCESS);
            monitor.beginTask(message, fesaFiles.size() * 2);
            // Looked up once before the loop and shared by all files.
            DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    // Reading comes before validation here, so a file that cannot be read is
                    // recorded with the read exception rather than with invalidDocumentException.
                    final FesaEntity entity = d.read();
                    if (entity instanceof DesignClass) {
                        if (isValid(f, d, SubMonitor.convert(monitor, message, 100))) {
                            monitor.subTask(message + " " + f.getName());
                            // The return value of export is not checked, so the info log follows
                            // whenever no exception is thrown.
                            dataBaseManager.export(d, "x86_64");
                            LOGGER.info("{} is exported", f.getName());
                        } else {
                            failures.put(f, invalidDocumentException(f));
                        }
                    } else if (entity instanceof DeployUnit) {
                        // Deploy units get no validity check and are exported for the x86_64
                        // platform, like design classes.
                        dataBaseManager.export(d, "x86_64");
                        LOGGER.info("{} is exported", f.getName());
                    } else if (entity instanceof InstantiationClass) {
                        // Instances use the export call without a platform argument.
                        dataBaseManager.export(d);
                        LOGGER.info("{} is exported", f.getName());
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
