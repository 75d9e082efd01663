/*
 * Lists the design classes found for the deploy unit open in the active editor, one menu entry per
 * class file. Each entry runs the open-class-from-deploy-unit command with an OpenParam string
 * under PARAM_KEY, built from the class project, the deploy-unit project and the class file's
 * parent folder name. The class finder comes from the plugin's ServiceLocator at construction, and
 * the workbench service locator comes from initialize.
 */
package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DeployUnitEditor;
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

public class OpenClassFromDeployUnitContribution extends CompoundContributionItem implements IWorkbenchContribution {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenClassFromDeployUnitContribution.class.getName());
    /** the command parameter key for opening a class from the deploy-unit file */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.classFromDeployUnit.launch";

    private IServiceLocator serviceLocator;
    /**
     * Package-private; filled from the ServiceLocator by both constructors.
     */
    ClassFinder designClassFinder;

    /**
     * creates a new instance
     */
    public OpenClassFromDeployUnitContribution() {
        designClassFinder = ServiceLocator.getService(ClassFinder.class);
    }

    /**
     * creates a new instance
     * 
     * @param id
     *            the plugin id
     */
    public OpenClassFromDeployUnitContribution(String id) {
        super(id);
        designClassFinder = ServiceLocator.getService(ClassFinder.class);
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null && editor instanceof DeployUnitEditor) {
            IFile duFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                duFile = ((IFileEditorInput) input).getFile();
            }
            if (duFile != null) {
                FesaDocument fesaDocument = new FesaDocument(duFile.getLocation().toFile());
                List<IFile> classes = new ArrayList<IFile>();
                try {
                    // The read document is cast to DeployUnit, and the finder's result is copied
                    // into a new list; on a FesaException the warning is logged and the list stays
                    // empty.
                    classes = new ArrayList<IFile>(designClassFinder.findDesignClassesForDeployUnit((DeployUnit) fesaDocument.read(), true));
                } catch (FesaException e) {
                    LOGGER.warn("Unable to locate classes for deploy-unit " + fesaDocument.getAbsolutePath(), e);
                }
                items = new ArrayList<IContributionItem>(classes.size());
                for (IFile file : classes) {
                    CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator,
                            null,
                            "cern.fesa.plugin.commands.open.classFromDeployUnit",
                            CommandContributionItem.STYLE_PUSH);
                    // The label is only the class file's project name, so two classes found in one
                    // project show the same label.
                    param.label = file.getProject().getName();
                    param.visibleEnabled = true;
                    // Arguments are the class project, the deploy-unit project and the name of the
                    // folder holding the class file.
                    OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(), duFile.getProject().getName(), file.getParent()
                            .getName());
                    param.parameters = new HashMap<String, String>();
                    param.parameters.put(OpenClassFromDeployUnitContribution.PARAM_KEY, launchParam.toString());
                    CommandContributionItem item = new CommandContributionItem(param);
                    items.add(item);
                }
            }
        }
        if (items == null) {
            return new IContributionItem[0];
        }

        // Every element added above is a CommandContributionItem, so the typed array holds them
        // all.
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
