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

public class OpenClassFromDeployUnitHandler extends OpenBaseHandler implements IHandler {
    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenClassFromDeployUnitHandler.class.getName());
    private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);

    @Override
    protected FileType getFileType() {
        return FileType.CLASS_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.classFromDeployUnit.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // The deploy-unit's name selects its classes. A FesaException is logged and gives
            // null, so the shared execute opens nothing.
            String duName = DeployUnitFinder.readDeployUnitFile(mainFile).getName();
            return designClassFinder.findDesignClassesByDeployUnitName(duName, true);
        } catch (FesaException e) {
            LOGGER.error("Error getting classes of deploy-unit", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Only the parameter's target name is used here; its source and parent are ignored.
        return designClassFinder.findDesignClassByName(openParam.targetName, true);
    }
}
