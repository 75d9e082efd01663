/*
 * Opens the FESA Explorer for each instance file in turn, without validating it first, so no
 * problem markers are written. For each file the navigator manager first prepares and then
 * launches from the same document; the folder refresh between the two makes the prepared files
 * visible in the workspace. An exception on one file is recorded in failures, and the next file is
 * still tried.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.model.document.FesaDocument;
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
 * Launches the FESA Explorer on each instance file: the navigator manager prepares the explorer's
 * configuration next to the instance, then starts the explorer.
 */
public class NavigatorJob extends ValidationJob
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(NavigatorJob.class.getName());

    private static final String JOB_NAME = "FESA Explorer launch job";

    public NavigatorJob(List<IFile> instanceFiles)
    {
        super(JOB_NAME, instanceFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
    {
        // Each file gets one unit, since this job has no validation step.
        SubMonitor progress = SubMonitor.convert(monitor, getName(), fesaFiles.size());
        NavigatorManager navigatorManager = ServiceLocator.getService(NavigatorManager.class);
        for (IFile f : fesaFiles)
        {
            progress.subTask("Launching the FESA Explorer for " + f.getName());
            try
            {
                FesaDocument instance = new FesaDocument(f.getLocationURI());
                navigatorManager.prepare(instance);
                // The configuration is written beside the instance.
                f.getParent().refreshLocal(IResource.DEPTH_ONE, null);
                // Launch comes after prepare; if launch throws, the prepared configuration stays
                // on disk and has already been refreshed.
                navigatorManager.launch(instance);
                LOGGER.info("FESA Explorer launched for {}.", f.getName());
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
     * The projects, whose FEC folders receive the configuration.
     */
    @Override
    protected ISchedulingRule createJobRule()
    {
        // A rule made of the files alone would not contain their parent folder, which the refresh
        // above touches.
        return fesaProjectRule();
    }
}
