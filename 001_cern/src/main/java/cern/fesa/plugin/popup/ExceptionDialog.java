package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.Activator;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Shows an exception to the user: its message, and its stack trace in the details.
 */
public class ExceptionDialog
{
    /**
     * May be called from any thread; the dialog opens on the UI thread.
     */
    public static void openException(Throwable t)
    {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        final MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR, String.valueOf(t.getMessage()), t);
        for (String line : trace.toString().split("\\R"))
        {
            status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID, line));
        }
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                ErrorDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), "Error",
                        t.getClass().getSimpleName(), status);
            }
        });
    }
}
