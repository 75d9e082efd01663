/*
 * Creates a mock instance document for each given FESA document in a workspace job. Each file is
 * validated first, then read, and the synchronizer for its FESA version produces the mock
 * instance. A failure on one file goes into the inherited failures map without stopping the loop,
 * and the inherited computeReturnStatus gives the result.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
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

public class CreateMockInstanceJob extends ValidationJob {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateMockInstanceJob.class.getName());
    private static final String JOB_NAME = "FESA condition handling job";


    public CreateMockInstanceJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " conditions";
            monitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                String fileName = f.getName();
                try {
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    // Validation comes before reading here, so an invalid file is never read and
                    // is recorded with invalidDocumentException.
                    if (isValid(f, d, SubMonitor.convert(monitor, syncMessage, 100))) {
                        monitor.subTask(syncMessage + " " + fileName);

                        FesaEntity entity = d.read();
                        // The synchronizer is chosen by the document's FESA version, so documents
                        // of different versions in one run may use different synchronizers.
                        Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
                        LOGGER.info("Create mock instance document for {}", d.getName());
                        // A null result only means that no success message is logged. It is not
                        // recorded as a failure.
                        if (synchronizer.synchronizeMockInstance(d) != null) {
                            LOGGER.info("Mock instance document for {} created.", d.getName());
                        }
                        // Refreshes the project so the written mock instance file shows up in the
                        // workspace.
                        f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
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

    /**
     * The inherited project rule keeps the Eclipse job manager from running this job at the same
     * time as jobs with conflicting rules.
     */
    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
}
