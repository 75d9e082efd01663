/*
 * Generates code for each file in the list that passes validation, using the synchronizer that
 * matches the FESA version in the document. After each synchronization the file's whole project is
 * refreshed so the generated files show up in the workspace. An invalid file or any exception
 * becomes an entry in failures, and the next file is still handled; unlike in the other jobs,
 * exceptions are also logged as errors.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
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
 * Generates the code and Makefiles of each valid file's project with the synchronizer of its FESA
 * version, then refreshes the project.
 */
public class SynchronizationJob extends ValidationJob
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(SynchronizationJob.class.getName());

    private static final String JOB_NAME = "FESA synchronization job";

    public SynchronizationJob(List<IFile> fesaFiles)
    {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        String message = Messages.get(Message.SYNCHRONIZATION_PROCESS);
        // Each file gets two units, one for the validation child monitor and one for the closing
        // worked(1); an invalid file still uses both.
        SubMonitor progress = SubMonitor.convert(monitor, message, fesaFiles.size() * 2);
        for (IFile f : fesaFiles)
        {
            try
            {
                FesaDocument d = new FesaDocument(f.getLocationURI());
                if (isValid(f, d, progress.newChild(1)))
                {
                    progress.subTask(message + " " + f.getName());
                    // The synchronizer is chosen per file, so files of different FESA versions can
                    // be handled in one job.
                    SynchronizerFactory.getInstance().getSynchronizer(d.read().getFesaVersion()).synchronize(d);
                    LOGGER.info("{} is synchronized.", f.getName());
                    // This runs only after synchronize returns; if it throws, the refresh is
                    // skipped.
                    f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                }
                else
                {
                    failures.put(f, invalidDocumentException(f));
                }
            }
            catch (Exception e)
            {
                // The wizards that run this job do not look at its status.
                LOGGER.error("Could not synchronize " + f.getName(), e);
                failures.put(f, e);
            }
            progress.worked(1);
        }
        return computeReturnStatus();
    }

    @Override
    protected ISchedulingRule createJobRule()
    {
        // The project refresh above needs a rule that contains the whole project, not just the
        // file.
        return fesaProjectRule();
    }
}
