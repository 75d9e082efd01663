/*
 * Runs the condition steps for each given FESA document as an Eclipse workspace job. Each document
 * is read, and only design classes of FESA version 3.1.0 or later are validated and processed.
 * Processing means generating the condition XML, storing it in the database and generating the
 * condition header. Each file has its own try block, so an exception is put into the inherited
 * failures map for that file and the loop goes on with the next one. After the loop, the inherited
 * computeReturnStatus gives the result, and the monitor is closed in every case.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * For FESA design classes of FESA version >= 3.1.0:
 * - Generates the condition xml file
 * - Inserts or updates the conditions in the database
 * - Generates the condition header
 */
public class ConditionJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ConditionJob.class.getName());
    private static final String JOB_NAME = "FESA condition handling job";


    public ConditionJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " conditions";
            // Total work is twice the file count; for example, 4 files give 8. The loop reports
            // one unit per file through worked(1).
            monitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    FesaEntity entity = d.read();
                    // Entities that are not design classes fall through with no log and no
                    // failure, and only add their one unit of progress.
                    if (entity instanceof DesignClass) {
                        // For example, version 3.0.9 fails this check and only logs an error. That
                        // error is not put into failures, so it does not change the returned
                        // status. Version 3.1.0 and above go on.
                        if( entity.getFesaVersion().greaterOrEqual( new Version(3, 1, 0) ) ) {
                            if (isValid(f, d, SubMonitor.convert(monitor, syncMessage, 100))) {
                                monitor.subTask(syncMessage + " " + fileName);
                                //1) generate condition.xml
                                LOGGER.info("Generating condition xml file for {}.", fileName);
                                // The database and header steps run only when generateConditionXML
                                // returns false and checkConditionXML then returns true. Otherwise
                                // the project is still refreshed below.
                                if (!LabConditionUtils.generateConditionXML(d)) {
                                    //2) if the condition xml checks out, insert or update it in the database
                                    if (LabConditionUtils.checkConditionXML(d)) {
                                        LOGGER.info("Inserting condition xml file for {} into database.", fileName);
                                        // Insert is tried first. A false result leads to an update
                                        // of the existing entry, and the result of that update is
                                        // not checked.
                                        if (!LabConditionUtils.insertConditionXMLintoDatabase(d)) {
                                            LOGGER.info("Updating condition xml file for {} in database.", fileName);
                                            LabConditionUtils.updateConditionXMLinDatabase(d);
                                        }
                                        //3) generate condition header
                                        LOGGER.info("Generating condition header for {}.", fileName);
                                        LabConditionUtils.generateConditionHeader(d);
                                    }
                                }
                                // Refreshes the whole project so files written on disk by the
                                // steps above show up in the workspace. This runs even when the
                                // XML steps were skipped.
                                f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                            } else {
                                failures.put(f, invalidDocumentException(f));
                            }
                        } else {
                            LOGGER.error("GSI's conditions are supported from FESA3 3.1.0 on.");
                        }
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

    /**
     * Runs under the inherited project rule, so the Eclipse job manager does not run this job at
     * the same time as jobs whose rules conflict with it.
     */
    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
}
