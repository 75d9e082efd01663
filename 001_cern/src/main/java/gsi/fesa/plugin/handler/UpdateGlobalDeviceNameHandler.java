package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.UpateGlobalDeviceNameJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler that recomputes the global device names in the selected instance files. For further
 * information see {@link UpateGlobalDeviceNameJob}.
 */
public class UpdateGlobalDeviceNameHandler extends BaseHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);

        if (!fesaFiles.isEmpty())
        {
            final UpateGlobalDeviceNameJob job = new UpateGlobalDeviceNameJob(fesaFiles);

            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }
}
