/*
 * Opens the update-version wizard for the selected FESA files, together with the instance files of
 * any selected deploy unit. For each readable deploy unit, the handler scans the subfolders of the
 * project's src/test folder for .instance files. Each file it finds is added to the shared
 * instanceFiles field, and those files are then appended to the selection. The field is cleared at
 * the start of each run because the scan only appends to it.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.wizard.UpdateVersionWizard;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler class used to update the versions of a given set of files. */
public class UpdateVersionHandler extends BaseHandler {

  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UpdateVersionHandler.class.getName());

  private List<IFile> instanceFiles = new ArrayList<IFile>();

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()){
      // Without this clear, instances found in an earlier run would be passed to the wizard again.
      instanceFiles.clear();
      // This local hides the field; after the loop it is the field itself if any document could be
      // read, otherwise a new empty list.
      List<IFile> instanceFiles;
      try {
        instanceFiles = new ArrayList<IFile>();
        for(IFile f : fesaFiles){
          FesaDocument d = PluginUtils.toFesaDocument(f);
          if(d != null){
            // The field returned gathers the instances of every deploy unit so far, each once.
            instanceFiles = locateInstanceDocumentsForDeployUnit(d);
          }
        }
        // If anything above throws, the error is logged and the wizard still opens with the
        // selected files.
        fesaFiles.addAll(instanceFiles);
      }
      catch (Exception e) {
        LOGGER.error(e.getMessage());
      }

      UpdateVersionWizard updateVersionWizard = new UpdateVersionWizard(fesaFiles);
      WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), updateVersionWizard);
      wizard.open();
    }
    return null;
  }

  public List<IFile> locateInstanceDocumentsForDeployUnit(FesaDocument fesaDocument){

    try{
      // A read failure is caught below, and the field is returned unchanged.
      FesaEntity entity = fesaDocument.read();

      if(entity instanceof DeployUnit){
        // The search is one level deep: src/test/a/b.instance is found, but src/test/b.instance
        // and src/test/a/c/d.instance are not. If the folder is missing, listFiles returns null
        // and nothing is added.
        File testFolder = new File(fesaDocument.getProjectPath() +File.separator+"src"+File.separator+"test");
        // The filters are used only for what they collect; the arrays that listFiles returns are
        // discarded.
        testFolder.listFiles(new FileFilter(){
          @Override
          public boolean accept(File pathname) {
            if(pathname.isDirectory()){
              pathname.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                  if(name.endsWith(".instance")){
                    FesaDocument fesaDocument = new FesaDocument(new File(dir.getAbsolutePath()+ File.separator +name));
                    IFile instanceFile = PluginUtils.convertFesaDocumentToIFile(fesaDocument);
                    instanceFiles.add(instanceFile);
                    return true;
                  }
                  return false;
                }});
            }
            return false;
          }});
      }
      else{
        LOGGER.trace("FesaDocument is not a FESA deploy-unit.");
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }
    // Returns the field itself rather than a copy.
    return instanceFiles;
  }
}
