package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ListDBInfosJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler that lists what the database holds for the selected documents. For further information
 * see {@link ListDBInfosJob}.
 */
public class ListDBInfosHandler extends BaseHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);

        if (!fesaFiles.isEmpty())
        {
            final ListDBInfosJob job = new ListDBInfosJob(fesaFiles);

            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }
}
