/*
 * Exports each file in the list that passes validation to the database, one file at a time. Each
 * file first goes through isValid, which also replaces its problem markers; an instance is
 * exported as it is, and any other document is exported for the CPU platform. A file that is
 * invalid, whose export returns false, or that throws is recorded in failures, and the loop moves
 * on to the next file; computeReturnStatus then turns the failures into the job's result.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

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
 * Exports the valid files to the database: class designs and deploy units for the "x86_64"
 * platform, instances with the device IDs that the database gives back written into the file.
 */
public class ExportJob extends ValidationJob
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExportJob.class.getName());

    private static final String JOB_NAME = "FESA export job";

    private static final String CPU = "x86_64";

    public ExportJob(List<IFile> fesaFiles)
    {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        String message = Messages.get(Message.EXPORT_PROCESS);
        // Each file gets two units, one spent by the validation child monitor and one by worked(1)
        // at the end of its pass, so three files give six units.
        SubMonitor progress = SubMonitor.convert(monitor, message, fesaFiles.size() * 2);
        DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
        for (IFile f : fesaFiles)
        {
            try
            {
                FesaDocument d = new FesaDocument(f.getLocationURI());
                if (isValid(f, d, progress.newChild(1)))
                {
                    progress.subTask(message + " " + f.getName());
                    // Instances are exported without a platform; class designs and deploy units
                    // are exported for CPU.
                    boolean exported = d.isInstantiationClass() ? dataBaseManager.export(d) : dataBaseManager.export(d, CPU);
                    if (exported)
                    {
                        LOGGER.info("{} is exported to the database.", f.getName());
                    }
                    else
                    {
                        // A false return carries no exception, so one is created here to give the
                        // status entry its message.
                        failures.put(f, new FesaException(f.getName() + " could NOT be exported to the database."));
                    }
                    // This runs even when the export returned false, but not when it threw.
                    f.refreshLocal(IResource.DEPTH_ZERO, null);
                }
                else
                {
                    failures.put(f, invalidDocumentException(f));
                }
            }
            catch (Exception e)
            {
                failures.put(f, e);
            }
            progress.worked(1);
        }
        return computeReturnStatus();
    }

    /**
     * The export rewrites instance files, which are then refreshed.
     */
    @Override
    protected ISchedulingRule createJobRule()
    {
        return fesaProjectRule();
    }
}
