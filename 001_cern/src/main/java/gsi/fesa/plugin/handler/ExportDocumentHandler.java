package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ExportDocumentJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler that exports the selected documents to the database, refusing operational ones. For
 * further information see {@link ExportDocumentJob}.
 */
public class ExportDocumentHandler extends BaseHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final List<IFile> fesaFiles = retrieveFesaFiles(event);

        if (!fesaFiles.isEmpty())
        {
            final ExportDocumentJob job = new ExportDocumentJob(fesaFiles);

            ErrorReportDialog.openErrorReportOnFailure(job);

            job.schedule();
        }

        return null;
    }
}
