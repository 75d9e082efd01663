/*
 * For each selected instance file, finds its deploy unit and runs the external fesa-test-generator
 * command on the deploy-unit file. If a Test<name> folder already sits beside the deploy-unit
 * file, the user is asked on the UI thread whether to override it. Otherwise the generator runs at
 * once on the calling thread. Afterwards the project is refreshed so that generated files appear.
 * An exception anywhere ends the loop over the remaining files, and only its message is logged.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CreateTestInstantiationClass
  extends BaseHandler
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CreateTestInstantiationClass.class.getName());
  
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      try
      {
        Iterator<IFile> fileIterator = fesaFiles.iterator();
        while (fileIterator.hasNext())
        {
          IFile f = fileIterator.next();
          // A missing file is logged and skipped, and the loop continues with the next file.
          if (f.exists())
          {
            FesaDocument d = PluginUtils.toFesaDocument(f);
            // The selection must hold instance files; a design or deploy file fails this cast, and
            // the outer catch ends the loop.
            InstantiationClass instance = (InstantiationClass)d.read();
            String duName = instance.getDeployUnitName();
            FesaDocument du = PluginUtils.getDeployUnitForInstance(d);
            DeployUnit deployUnit = (DeployUnit)du.read();
            // A deploy unit that reads as null is skipped, with no log entry and no refresh.
            if (deployUnit != null)
            {
              final String deployUnitPath = du.getAbsolutePath();
              // The command runs with no shell, and the deploy-unit path is passed as a single
              // argument.
              final String[] cmd = { "fesa-test-generator", deployUnitPath };
              // Example: a deploy unit at /w/P/src/P.deploy with name "P" gives /w/P/src/TestP.
              final File duTestDirectory = new File(new File(du.getAbsolutePath()).getParentFile().toString() + File.separator + "Test" + duName);
              if (duTestDirectory.exists())
              {
                // The shell is looked up now, on the calling thread, and is captured for the
                // dialog below.
                final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                
                // The dialog and the generator run later on the UI thread, so this method,
                // including the refresh below, finishes first; the runnable refreshes again.
                Display.getDefault().asyncExec(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    MessageBox confirmationDialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    confirmationDialog.setText("?");
                    confirmationDialog.setMessage("Override existing tests for " + duName + "?");
                    int result = confirmationDialog.open();
                    String[] generatorCommand = cmd;
                    // Answering No still runs the generator, only without -f.
                    if (result == SWT.YES) {
                      generatorCommand = new String[] { cmd[0], cmd[1], "-f" };
                    }
                    try
                    {
                      // The generator's output goes to the workbench's own, and its end is awaited.
                      Process pr = new ProcessBuilder(generatorCommand).inheritIO().start();
                      // Only exit code 0 is logged; a non-zero exit code passes without any
                      // message.
                      if (pr.waitFor() == 0) {
                        CreateTestInstantiationClass.LOGGER.info("Tests for " + duName + " overridden " + duTestDirectory + ".");
                      }
                      f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                    catch (Exception e)
                    {
                      CreateTestInstantiationClass.LOGGER.error("Test update: " + e.getMessage());
                    }
                  }
                });
              }
              else
              {
                try
                {
                  // waitFor blocks the handler until the generator exits.
                  Process pr = new ProcessBuilder(cmd).inheritIO().start();
                  if (pr.waitFor() == 0) {
                    // A non-zero exit code produces no log entry here.
                    LOGGER.info("Tests for " + duName + " created in " + duTestDirectory + ".");
                  }
                }
                catch (Exception e)
                {
                  LOGGER.error("Test creation: " + e.getMessage());
                }
              }
              // The whole project is refreshed, so new test files anywhere in it appear.
              f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
            }
          }
          else
          {
            LOGGER.info("NO tests were created.");
          }
        }
      }
      catch (Exception e)
      {
        LOGGER.error(e.getMessage());
      }
    }
    return null;
  }
}
