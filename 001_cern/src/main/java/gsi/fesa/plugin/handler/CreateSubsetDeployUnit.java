/*
 * Starts subset creation for deploy-unit files. The FESA files in the command's selection are
 * traced by name and passed together to a SubsetCreationJob, which is hooked to the error report
 * dialog and then scheduled.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.job.SubsetCreationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for subset creation based on deploy units. For further information see {@link SubsetCreationJob}.
 * 
 */
public class CreateSubsetDeployUnit extends BaseHandler
{
    /** Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateSubsetDeployUnit.class.getName());

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);
        String originalDeployUnitFile = "";

        for (IFile f : fesaFiles)
        {
            originalDeployUnitFile = f.getName();

            LOGGER.trace("Original FESA deploy-unit file: {}", originalDeployUnitFile);
        }

        // With an empty list no job is created, and execute returns null in every case.
        if (!fesaFiles.isEmpty())
        {
            final SubsetCreationJob job = new SubsetCreationJob(fesaFiles);

            // Registered before schedule, while the job has not yet started.
            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }

}
