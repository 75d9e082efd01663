/*
 * Opens the deploy-unit of an instance file's project, or the deploy-unit named by a launch
 * parameter.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class OpenDeployUnitFromInstanceHandler extends OpenBaseHandler implements IHandler {
    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenDeployUnitFromInstanceHandler.class.getName());
    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

    @Override
    protected FileType getFileType() {
        return FileType.DEPLOY_UNIT_FILE;
    }

    @Override
    protected String getEventKey() {
        return "cern.fesa.plugin.commands.open.deployUnitFromInstance.launch";
    }

    @Override
    protected Set<IFile> getRelatedFiles(IFile mainFile) {
        try {
            IProject project = mainFile.getProject();
            // The deploy-unit is taken from the instance file's project, not read from the
            // instance document.
            FesaDocument du = PluginUtils.getFesaDocumentFromProject(project);
            IFile iFile = PluginUtils.getIFile(du.getAbsolutePath());
            // When no exception is thrown, the returned set holds exactly this one file.
            Set<IFile> set = new HashSet<IFile>();
            set.add(iFile);
            return set;
        } catch (Exception e) {
            LOGGER.error("Error getting classes of instance / deploy-unit", e);
            return null;
        }
    }

    @Override
    protected IFile getRelatedFile(OpenParam openParam) {
        // The deploy-unit is found from the parameter's target name alone.
        return deployUnitFinder.findDeployUnitByName(openParam.targetName, true);
    }
}
