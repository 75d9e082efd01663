/*
 * Opens deploy-unit files related to a design class: every deploy-unit that uses the selected
 * class, or the one deploy-unit named by a launch parameter.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;

public class OpenDeployUnitFromClassHandler extends OpenBaseHandler implements IHandler {
    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenDeployUnitFromClassHandler.class.getName());
    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

    @Override
    protected FileType getFileType() {
        return FileType.DEPLOY_UNIT_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.deployUnitFromClass.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // The class name read from the selected file selects the deploy-units. A FesaException
            // is logged and gives null, so nothing is opened.
            String className = ClassFinder.readClassFile(mainFile).getName();
            return deployUnitFinder.findDeployUnitsByClassName(className, true);
        } catch (FesaException e) {
            LOGGER.error("Error getting deploy-units of class", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Only the target name of the parameter is used to find the deploy-unit.
        return deployUnitFinder.findDeployUnitByName(openParam.targetName, true);
    }
}
