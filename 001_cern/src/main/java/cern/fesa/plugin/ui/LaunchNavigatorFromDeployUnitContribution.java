/*
 * Builds menu entries for the deploy unit open in the active editor, one for each FEC instance
 * found in that file's project directory. Each entry runs the launch-from-deploy-unit command and
 * stores a LaunchParam string under PARAM_KEY. No finder lookup is done: the deploy unit's own
 * project supplies the instances and both project names in the parameter. Entries are rebuilt each
 * time, because isDirty always reports true.
 */
package cern.fesa.plugin.ui;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.handler.LaunchNavigatorForFecHandler;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates an entry for every fec instance of the project containing the deploy-unit open in the active editor
 */
public class LaunchNavigatorFromDeployUnitContribution extends CompoundContributionItem implements IWorkbenchContribution {

    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(LaunchNavigatorFromDeployUnitContribution.class.getName());
    /** the command parameter key for launching the navigator from the deploy-unit file */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.navigator.launchFromDeployUnit.launch";

    /**
     * Set by initialize and passed into each entry's CommandContributionItemParameter.
     */
    private IServiceLocator serviceLocator;

    /**
     * creates a new instance
     */
    public LaunchNavigatorFromDeployUnitContribution() {
    }

    /**
     * creates a new instance
     * 
     * @param id
     *            the plugin id
     */
    public LaunchNavigatorFromDeployUnitContribution(String id) {
        super(id);
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null && editor instanceof DeployUnitEditor) {
            IFile deployUnitFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                deployUnitFile = ((IFileEditorInput) input).getFile();
            }
            if (deployUnitFile != null) {
                FesaDocument fesaDocument = new FesaDocument(deployUnitFile.getLocation().toFile());
                Set<IFile> dus = new HashSet<IFile>();
                // dus is empty here, so the list starts with capacity zero and grows as entries
                // are added.
                items = new ArrayList<IContributionItem>(dus.size());
                // FEC names map to their instance documents, read from the directory of the
                // project holding the open deploy unit.
                Map<String, List<FesaDocument>> instances = DeployUnitProjectLocator.getFecsInstances(deployUnitFile.getProject().getLocation()
                        .toFile());
                for (String fec : instances.keySet()) {
                    for (FesaDocument instance : instances.get(fec)) {
                        CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator,
                                null,
                                "cern.fesa.plugin.commands.navigator.launchFromDeployUnit",
                                CommandContributionItem.STYLE_PUSH);
                        // Label shape is "<project> <fec>: <instance name>".
                        param.label = deployUnitFile.getProject().getName() + " " + fec + ": " + instance.getName();
                        param.visibleEnabled = true;
                        // The deploy unit's project name fills both of the first two positions,
                        // which the class-based contribution fills with the class project and the
                        // deploy-unit project.
                        LaunchNavigatorForFecHandler.LaunchParam launchParam = new LaunchNavigatorForFecHandler.LaunchParam(deployUnitFile.getProject().getName(), deployUnitFile.getProject()
                                .getName(), fec, instance.getName());
                        param.parameters = new HashMap<String, String>();
                        // Each entry carries its own parameter map under PARAM_KEY.
                        param.parameters.put(LaunchNavigatorFromDeployUnitContribution.PARAM_KEY, launchParam.toString());
                        CommandContributionItem item = new CommandContributionItem(param);
                        items.add(item);
                    }
                }
            }
        }
        // Stays null only when no deploy-unit editor with a file input is active.
        if (items == null) {
            return new IContributionItem[0];
        }

        return items.toArray(new CommandContributionItem[items.size()]);
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    @Override
    public void initialize(IServiceLocator aServiceLocator) {
        this.serviceLocator = aServiceLocator;

    }

}
