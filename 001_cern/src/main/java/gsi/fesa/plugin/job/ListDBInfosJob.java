/*
 * Checks what the database of the current release environment already holds for each given FESA
 * document, and reports it only through the log. Design classes and deploy units are compared by
 * version with the designs the database lists for them. Instance documents get their device
 * information listed. Invalid files and exceptions go into the inherited failures map, while
 * version conflicts are only logged and do not change the returned status.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;

public class ListDBInfosJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ListDBInfosJob.class.getName());

    private static String JOB_NAME = "FESA check database job";

    public ListDBInfosJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.DB_CHECK_PROCESS);
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());

                    if (isValid(f, d, SubMonitor.convert(monitor, message, 100))) {
                        monitor.subTask(message + " " + f.getName());

                        FesaEntity entity = d.read();

                        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                        // The environment name is fetched for every valid file before the type
                        // check and is used only in log messages.
                        String environment = releaseManager.getCurrentReleaseEnvironment().getName();

                        if (entity instanceof DesignClass || entity instanceof DeployUnit) {
                            Version currentVersion = entity.getVersion();
                            LabDataBaseManager dataBaseManager = ServiceLocator.getService(LabDataBaseManager.class);

                            // The map keys are not used. Each value carries the name and version
                            // of one design found in the database.
                            Map<String, LabDataBaseManager.DesignInfo> versionsInDB = dataBaseManager.listFESADesignsInDB(d);

                            for (Map.Entry<String, LabDataBaseManager.DesignInfo> entry : versionsInDB.entrySet()) {
                                // For example, with workspace version 2.1.0, a database entry of
                                // 2.1.0 or 2.2.0 logs both errors, while 2.0.9 logs nothing. Each
                                // conflicting entry repeats the two messages.
                                if (entry.getValue().getVersion().greaterOrEqual(currentVersion)) {
                                    LOGGER.error("FESA design {} ({}.{}.{}) is already in the database ({}).",
                                            entry.getValue().getName(),
                                            entry.getValue().getVersion().major, entry.getValue().getVersion().minor, entry.getValue().getVersion().tiny,
                                            environment);
                                    LOGGER.error("Please adapt the versions in the current FESA design in the workspace prior to the database export.");
                                }
                            }

                            // An empty map means no entry was checked above, so only this info
                            // message is written.
                            if (versionsInDB.isEmpty()) {
                                LOGGER.info("Nothing found in {} FESA database for {}.", environment, entity.getName());
                            }
                        } else if (entity instanceof InstantiationClass) {
                            LabDataBaseManager dataBaseManager = ServiceLocator.getService(LabDataBaseManager.class);
                            InstantiationClass inst = (InstantiationClass) entity;
                            // Any output of this listing is left to the database manager; nothing
                            // is logged here.
                            dataBaseManager.listFESADeviceInformationInDB(inst);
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
