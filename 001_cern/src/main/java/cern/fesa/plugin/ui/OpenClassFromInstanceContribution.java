/*
 * Lists the design classes behind the instance file open in the active editor, one menu entry per
 * class file. The instance document is first mapped to its deploy-unit document through
 * PluginUtils. That deploy unit is read and searched with the class finder. Each entry runs the
 * PARAM_ID command with an OpenParam string under PARAM_KEY. Entries are rebuilt each time,
 * because isDirty always reports true.
 */
package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.instance.InstanceMultipageEditor;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class OpenClassFromInstanceContribution extends CompoundContributionItem implements IWorkbenchContribution {

    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenClassFromInstanceContribution.class.getName());
    /** the command id */
    public static final String PARAM_ID = "cern.fesa.plugin.commands.open.classFromInstance";
    /** the command parameter key for opening a class from the instance file */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.classFromInstance.launch";

    /**
     * Set by initialize and passed into each entry's parameters.
     */
    private IServiceLocator serviceLocator;
    /**
     * Filled from the plugin's ServiceLocator by both constructors.
     */
    private ClassFinder designClassFinder;

    /**
     * creates a new instance
     */
    public OpenClassFromInstanceContribution() {
        designClassFinder = ServiceLocator.getService(ClassFinder.class);
    }

    /**
     * creates a new instance
     * 
     * @param id
     *            the plugin id
     */
    public OpenClassFromInstanceContribution(String id) {
        super(id);
        designClassFinder = ServiceLocator.getService(ClassFinder.class);
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        // Either of the two instance editor types qualifies; any other editor yields an empty
        // array.
        if (editor != null && (editor instanceof InstantiationClassEditor || editor instanceof InstanceMultipageEditor)) {
            IFile instanceFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                instanceFile = ((IFileEditorInput) input).getFile();
            }
            if (instanceFile != null) {
                FesaDocument fesaDocumentInstance = new FesaDocument(instanceFile.getLocation().toFile());
                // The classes are found through the deploy unit that PluginUtils resolves for this
                // instance, not through the instance file itself.
                FesaDocument fesaDocumentDU = PluginUtils.getDeployUnitForInstance(fesaDocumentInstance);
                List<IFile> classes = new ArrayList<IFile>();
                try {
                    // The deploy-unit document is cast to DeployUnit; on a FesaException the
                    // warning names the deploy-unit path and the list stays empty.
                    classes = new ArrayList<IFile>(designClassFinder.findDesignClassesForDeployUnit((DeployUnit) fesaDocumentDU.read(), true));
                } catch (FesaException e) {
                    LOGGER.warn("Unable to locate classes for deploy-unit " + fesaDocumentDU.getAbsolutePath(), e);
                }
                items = new ArrayList<IContributionItem>(classes.size());
                for (IFile file : classes) {
                    CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator,
                            null,
                            PARAM_ID,
                            CommandContributionItem.STYLE_PUSH);
                    param.label = file.getProject().getName();
                    param.visibleEnabled = true;
                    // The second position gets the instance file's project, where the deploy-unit
                    // contribution passes the deploy unit's project.
                    OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(), instanceFile.getProject().getName(), 
                    		file.getParent().getName());
                    param.parameters = new HashMap<String, String>();
                    param.parameters.put(OpenClassFromInstanceContribution.PARAM_KEY, launchParam.toString());
                    CommandContributionItem item = new CommandContributionItem(param);
                    items.add(item);
                }
            }
        }
        // Null only when no instance editor with a file input is active.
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
