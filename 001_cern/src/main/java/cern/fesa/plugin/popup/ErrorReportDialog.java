package cern.fesa.plugin.popup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Reports the failures of a job: when the job ends in error, a dialog lists the error of each
 * failed file (details button).
 */
public class ErrorReportDialog
{
    /**
     * Call before the job is scheduled.
     */
    public static void openErrorReportOnFailure(final Job job)
    {
        // This dialog replaces the workbench's own error prompt for the job.
        job.setProperty(IProgressConstants.NO_IMMEDIATE_ERROR_PROMPT_PROPERTY, Boolean.TRUE);
        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(final IJobChangeEvent event)
            {
                if (event.getResult().getSeverity() == IStatus.ERROR)
                {
                    // The job ends on a worker thread; dialogs belong to the UI thread.
                    Display.getDefault().asyncExec(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ErrorDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                                    job.getName(), null, event.getResult());
                        }
                    });
                }
            }
        });
    }
}
