/*
 * Schedules a background ExportJob for the selected FESA files, after their editors are saved. If
 * any of the files is a DEV version, nothing is exported and an error is logged instead. An empty
 * selection, or a save the user cancelled, does nothing at all.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

public class ExportHandler
  extends BaseHandler
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ExportHandler.class.getName());
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty())
    {
      if (!PluginUtils.containsDEVversion(fesaFiles))
      {
        ExportJob job = new ExportJob(fesaFiles);
        // The error report is attached before schedule, so it is already in place when the job
        // starts running.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
      }
      else
      {
        LOGGER.error("DEV versions may not be exported to the database.");
      }
    }
    return null;
  }
}
