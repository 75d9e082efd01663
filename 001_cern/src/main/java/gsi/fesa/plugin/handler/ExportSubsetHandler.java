package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ExportSubsetJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler that exports the selected documents, with the subsets they define, to the database. For
 * further information see {@link ExportSubsetJob}.
 */
public class ExportSubsetHandler extends BaseHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);

        if (!fesaFiles.isEmpty())
        {
            final ExportSubsetJob job = new ExportSubsetJob(fesaFiles);

            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }
}
