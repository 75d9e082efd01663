/*
 * Builds one menu entry for each FEC instance of each deploy unit found for the design class open
 * in the active editor. The entries are rebuilt on demand from the active editor, because isDirty
 * always reports true. Each entry runs the launch-from-class command and carries a LaunchParam
 * string under PARAM_KEY. The service locator stored by initialize goes into every entry's
 * parameters.
 */
package cern.fesa.plugin.ui;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.handler.LaunchNavigatorForFecHandler;
import cern.fesa.utils.service.ServiceLocator;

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

public class LaunchNavigatorFromClassContribution extends CompoundContributionItem implements IWorkbenchContribution {

    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(LaunchNavigatorFromClassContribution.class.getName());
    /** the command parameter key for launching the navigator from the design class file */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.navigator.launchFromClass.launch";

    /**
     * Set by initialize and handed to each CommandContributionItemParameter built in
     * getContributionItems.
     */
    private IServiceLocator serviceLocator;
    /**
     * Looked up from the plugin's ServiceLocator in both constructors.
     */
    private DeployUnitFinder deployUnitFinder;

    /**
     * creates a new instance
     */
    public LaunchNavigatorFromClassContribution() {
        deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
    }

    /**
     * creates a new instance
     * 
     * @param id
     *            the plugin id
     */
    public LaunchNavigatorFromClassContribution(String id) {
        super(id);
        deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null && editor instanceof DesignClassEditor) {
            IFile classFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                classFile = ((IFileEditorInput) input).getFile();
            }
            if (classFile != null) {
                // The class document is read from the file's location on disk, and the result is
                // cast to DesignClass for the finder.
                FesaDocument fesaDocument = new FesaDocument(classFile.getLocation().toFile());
                Set<IFile> dus = new HashSet<IFile>();
                // On a FesaException the warning is logged and dus stays the empty set, so the
                // menu gets no entries instead of failing.
                try {
                    dus = deployUnitFinder.findDeployUnitsForClass((DesignClass) fesaDocument.read(), false);
                } catch (FesaException e) {
                    LOGGER.warn("Unable to locate deploy-units for class " + fesaDocument.getAbsolutePath(), e);
                }
                items = new ArrayList<IContributionItem>(dus.size());
                for (IFile du : dus) {
                    // Maps each FEC name to its instance documents, read from the deploy unit's
                    // project directory; for example two deploy units, each with one FEC of three
                    // instances, give six entries.
                    Map<String, List<FesaDocument>> instances = DeployUnitProjectLocator.getFecsInstances(du.getProject().getLocation()
                            .toFile());
                    for (String fec : instances.keySet()) {
                        for (FesaDocument instance : instances.get(fec)) {
                            CommandContributionItemParameter param = new CommandContributionItemParameter(serviceLocator,
                                    null,
                                    "cern.fesa.plugin.commands.navigator.launchFromClass",
                                    CommandContributionItem.STYLE_PUSH);
                            // Label shape is "<deploy-unit project> <fec>: <instance name>".
                            param.label = du.getProject().getName() + " " + fec + ": " + instance.getName();
                            param.visibleEnabled = true;
                            // Carries the class project, the deploy-unit project, the FEC and the
                            // instance name; its toString is the value the command receives.
                            LaunchNavigatorForFecHandler.LaunchParam launchParam = new LaunchNavigatorForFecHandler.LaunchParam(classFile.getProject().getName(),
                                    du.getProject().getName(), fec, instance.getName());
                            param.parameters = new HashMap<String, String>();
                            param.parameters.put(LaunchNavigatorFromClassContribution.PARAM_KEY, launchParam.toString());
                            CommandContributionItem item = new CommandContributionItem(param);
                            items.add(item);
                        }
                    }
                }
            }
        }
        if (items == null) {
            return new IContributionItem[0];
        }

        // Safe to fill a CommandContributionItem array because every item added above is a
        // CommandContributionItem.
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
