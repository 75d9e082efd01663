package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.eclipse.wst.xml.ui.views.contentoutline.DecoratedXMLContentOutlineConfiguration;

/**
 * Outline of the FESA editors (registered in plugin.xml): the XML outline, whose context menu holds
 * the FESA node actions of FesaXmlNodeActionManager.
 */
@SuppressWarnings("restriction")
public class FesaContentOutlineConfiguration extends DecoratedXMLContentOutlineConfiguration {

    @Override
    protected XMLNodeActionManager createNodeActionManager(TreeViewer treeViewer) {
        return new OutlineNodeActionManager((IStructuredModel) treeViewer.getInput(), treeViewer);
    }

    /**
     * The node action manager of an outline, which gives its tree viewer to the actions that act on
     * the tree rather than on the document.
     */
    public static class OutlineNodeActionManager extends FesaXmlNodeActionManager {

        /**
         * @param model
         *            the model of the edited document
         * @param treeViewer
         *            the outline's tree viewer
         */
        public OutlineNodeActionManager(IStructuredModel model, TreeViewer treeViewer) {
            super(model, treeViewer);
        }

        /**
         * @return the outline's tree viewer
         */
        public TreeViewer getTreeViewer() {
            return (TreeViewer) fViewer;
        }
    }
}
