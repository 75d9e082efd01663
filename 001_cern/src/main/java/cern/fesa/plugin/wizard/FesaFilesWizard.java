package cern.fesa.plugin.wizard;

import cern.fesa.plugin.core.Activator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * A wizard working on FESA files: the files, and the error of each file that failed.
 */
public abstract class FesaFilesWizard extends FesaWizard
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaFilesWizard.class.getName());

    protected final List<IFile> fesaFiles;

    /** The error of each file that failed; filled from forked runnables too. */
    protected final Map<IFile, Exception> failures = Collections.synchronizedMap(new LinkedHashMap<IFile, Exception>());

    public FesaFilesWizard(List<IFile> fesaFiles)
    {
        super();
        this.fesaFiles = fesaFiles;
    }

    /**
     * Shows the failures, if any, in an error dialog (one entry per file in the details) and logs
     * them. Call on the UI thread at the end of performFinish.
     *
     * @return true: the wizard closes, with or without failures
     */
    protected boolean computeReturnCode()
    {
        if (failures.isEmpty())
        {
            return true;
        }
        MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR, failures.size() + " of "
                + fesaFiles.size() + " file(s) failed.", null);
        synchronized (failures)
        {
            for (Map.Entry<IFile, Exception> failure : failures.entrySet())
            {
                String file = failure.getKey().getName();
                LOGGER.error(file + ": " + failure.getValue().getMessage(), failure.getValue());
                // The details show the file, then the message of its error.
                status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID, file, failure.getValue()));
            }
        }
        ErrorDialog.openError(getShell(), getWindowTitle(), null, status);
        return true;
    }
}
