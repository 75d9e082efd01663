/*
 * Opens the HTML documentation that matches the active FESA editor in the workbench browser,
 * anchored at the XML node the user selected. execute takes the active editor and its current
 * selection. showDocumentation then picks one of three doc resources by editor type and by the
 * entity's FESA version, and openUrl builds the file URL with an optional anchor. The
 * currentSelection field persists across calls, so selecting the same node again does not reopen
 * the page, while an empty selection resets it.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.SubsetClassEditor;
import cern.fesa.plugin.editor.SubsetDeployUnitEditor;
import cern.fesa.plugin.editor.SubsetInstanceEditor;
import cern.fesa.plugin.handler.BaseHandler;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Node;

/**
 * Shows the context sensitive HTML doc file in a WebBrowserEditor
 * 
 */
public class ShowHelpHandler extends BaseHandler
{
    /** Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ShowHelpHandler.class.getName());

    /**
     * Resource path of the doc that design and subset class editors share, resolved for each FESA
     * version.
     */
    private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";

    private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";

    private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";

    /**
     * Last node whose documentation was opened; it is compared by identity and reset to null when
     * the selection becomes empty.
     */
    private Node currentSelection;

    private final String WEB_BROWSER_TITLE = "FESA Documentation";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IEditorPart currentEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActiveEditor();

        if (currentEditor != null)
        {
            // The cast assumes the active editor is a FesaEditor; the selection comes from the
            // editor site's selection provider.
            showDocumentation((FesaEditor) currentEditor, currentEditor.getEditorSite().getSelectionProvider()
                    .getSelection());
        }

        return null;
    }

    private void showDocumentation(FesaEditor editor, ISelection selection)
    {
        // Does nothing, silently, without an editor or a selection.
        if (editor == null || selection == null)
            return;

        File htmlDoc = null;
        try
        {
            // The version decides which release of the documentation resource is loaded.
            final Version fesaVersion = editor.getFesaEntity().getFesaVersion();

            // Editors outside the three pairs below leave htmlDoc null, so no page is shown.
            if (editor instanceof DesignClassEditor || editor instanceof SubsetClassEditor)
            {
                // design editor and subset editor share design doc
                htmlDoc = ResourceLocator.getInstance().getModelResource(ShowHelpHandler.DESIGN_CLASS_DOC,
                                                                                                fesaVersion,
                                                                                                ResourceType.XML);
            }
            else if (editor instanceof DeployUnitEditor || editor instanceof SubsetDeployUnitEditor)
            {
                htmlDoc = ResourceLocator.getInstance().getModelResource(ShowHelpHandler.DEPLOY_UNIT_DOC,
                                                                                                fesaVersion,
                                                                                                ResourceType.XML);
            }
            else if (editor instanceof InstantiationClassEditor || editor instanceof SubsetInstanceEditor)
            {
                htmlDoc = ResourceLocator.getInstance().getModelResource(ShowHelpHandler.INSTANTIATION_CLASS_DOC,
                                                                                                fesaVersion,
                                                                                                ResourceType.XML);
            }
        }
        catch (FesaException e)
        {
            // A missing resource is logged at info level and htmlDoc stays null, so no page opens.
            LOGGER.info("HTML documentation not found", e);
        }

        if (htmlDoc != null)
        {
            // A selection that is non-empty but not structured matches neither branch and is
            // ignored.
            if (!selection.isEmpty() && selection instanceof IStructuredSelection)
            {
                // get the selected node
                final IStructuredSelection structuredSelection = (IStructuredSelection)selection;
                Object o = structuredSelection.getFirstElement();
                // Only DOM nodes can be mapped to an anchor; any other first element is ignored.
                if (o instanceof Node)
                {
                    final Node newSelection = (Node)o;
                    // Identity check, so reselecting the same node object skips reopening.
                    // currentSelection is updated before opening, so a node without a matcher
                    // still counts as shown.
                    if (currentSelection != newSelection)
                    {
                        currentSelection = newSelection;
                        try
                        {
                            // open the URL
                            openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
                        }
                        catch (IllegalStateException e)
                        {
                            // no matcher for node
                            LOGGER.debug("No matcher for node", e);
                        }
                    }
                }
            }
            else if (selection.isEmpty())
            {
                // show the whole doc; the next node selected opens again, even the last one
                currentSelection = null;
                // An empty tag makes openUrl open the page without an anchor.
                openUrl(htmlDoc, "");
            }
        }
    }

    /**
     * Open a URL to the given file and log an error if the URL could not be formed.
     * 
     * @param file to be opened as URL
     * @param tag within file
     */
    private void openUrl(File file, String tag)
    {
        // For tag x, the opened URL is the file URI as a URL followed by #x; concatenating the URL
        // gives the same text as toExternalForm.
        try
        {
            if (tag.isEmpty())
            {
                PluginUtils.openUrl(file.toURI().toURL().toExternalForm(), WEB_BROWSER_TITLE);
            }
            else
            {
                PluginUtils.openUrl(file.toURI().toURL() + "#" + tag, WEB_BROWSER_TITLE);
            }
        }
        catch (MalformedURLException e)
        {
            // Only logged; the browser is not opened when the URL cannot be formed.
            LOGGER.error("Could not build URL for file {}", file);
        }
    }

}
