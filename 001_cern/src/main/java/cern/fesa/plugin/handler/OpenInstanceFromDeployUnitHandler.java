/*
 * Supplies the deploy-unit-to-instance lookups that the inherited open handler uses, along with
 * the instance file type and the command's event key. Related instances are found through a shared
 * InstanceFinder service, either all those for a deploy unit's name or one by target, source and
 * parent names. A FesaException from either lookup is logged and turned into a null result instead
 * of being thrown.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.finder.InstanceFinder;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;

/**
 * A handler class used to open the instance file corresponding to a given deploy unit file.
 * 
 */
public class OpenInstanceFromDeployUnitHandler extends OpenBaseHandler implements IHandler {

  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenInstanceFromDeployUnitHandler.class
      .getName());
  private InstanceFinder instanceFileFinder = ServiceLocator.getService(InstanceFinder.class);

  @Override
  protected FileType getFileType() {
    return FileType.INSTANCE_FILE;
  }

  @Override
  protected String getEventKey() {
    return "cern.fesa.plugin.commands.open.instanceFromDeployUnit.launch";
  }

  @Override
  protected Set<IFile> getRelatedFiles(IFile mainFile) {
    try {
      // Parses the deploy-unit file only to get its name, because the finder searches for
      // instances by that name.
      String duName = DeployUnitFinder.readDeployUnitFile(mainFile).getName();
      return instanceFileFinder.findInstanceFilesByDeployUnitName(duName);
    }
    catch (FesaException e) {
      LOGGER.error("Error getting instances of deploy-unit", e);
      // On failure the result is null, not an empty set, so callers need to check for null.
      return null;
    }
  }

  @Override
  protected IFile getRelatedFile(OpenParam openParam) {
    try {
      return instanceFileFinder.findInstanceFileByName(openParam.targetName, openParam.sourceName, openParam.parentName);
    }
    catch (FesaException e) {
      LOGGER.error("Error getting instance file of deploy-unit", e);
      return null;
    }
  }
}
