/*
 * Opens the design classes of the deploy-unit behind an instance file, or the single class named
 * by a launch parameter.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;

public class OpenClassFromInstanceHandler extends OpenBaseHandler implements IHandler {
    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenClassFromInstanceHandler.class.getName());
    private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);

    @Override
    protected FileType getFileType() {
        return FileType.CLASS_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.classFromInstance.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            // The instance document leads to its deploy-unit document, and that entity's name
            // selects the classes.
            FesaDocument fesaDocumentInstance = new FesaDocument(mainFile.getLocationURI());
            FesaDocument fesaDocumentDU = PluginUtils.getDeployUnitForInstance(fesaDocumentInstance);
            FesaEntity entity = fesaDocumentDU.read();
            return designClassFinder.findDesignClassesByDeployUnitName(entity.getName(), true);
        } catch (FesaException e) {
            LOGGER.error("Error getting classes of instance / deploy-unit", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // Looks up the class by the parameter's target name alone.
        return designClassFinder.findDesignClassByName(openParam.targetName, true);
    }
}
