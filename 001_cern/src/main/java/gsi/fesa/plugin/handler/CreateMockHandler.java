/*
 * Turns the FESA files found in the command's selection into one CreateMockInstanceJob. Each file
 * name is traced, then the whole list goes to the job, which gets an error report hook and is
 * scheduled to run in the background.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.CreateMockInstanceJob;
import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler that generates a mock instance from the selected files.
 * 
 */
public class CreateMockHandler extends BaseHandler
{
    /** Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateMockHandler.class.getName());

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);
        String originalDesignFile = "";

        for (IFile f : fesaFiles)
        {
            originalDesignFile = f.getName();

            LOGGER.trace("Original FESA design file: {}", originalDesignFile);
        }

        // Nothing runs when the selection held no FESA files.
        if (!fesaFiles.isEmpty())
        {
            final CreateMockInstanceJob job = new CreateMockInstanceJob(fesaFiles);

            // Attached before schedule, so that a failure of the job opens the error report
            // dialog.
            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }
}
