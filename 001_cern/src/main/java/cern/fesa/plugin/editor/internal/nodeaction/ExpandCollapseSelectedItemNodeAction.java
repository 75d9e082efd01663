package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.plugin.editor.internal.FesaContentOutlineConfiguration;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * Action to collapse the selected items of the outline if they are expanded, else to expand them
 * with all their descendants.
 */
@SuppressWarnings("restriction")
public class ExpandCollapseSelectedItemNodeAction extends BaseAction {

    private static final String EXPAND_COLLAPSE = "Expand/Collapse";

    /**
     * Constructs the action.
     * 
     * @param manager
     *            the node action manager of the outline, which lends its tree viewer
     */
    public ExpandCollapseSelectedItemNodeAction(AbstractNodeActionManager manager) {
        super(manager, EXPAND_COLLAPSE);
    }

    /**
     * @see org.eclipse.wst.xml.ui.internal.actions.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return EXPAND_COLLAPSE;
    }

    /**
     * Toggles the selected items. The document is not changed, so no node action is recorded.
     */
    @Override
    public void run() {
        TreeViewer viewer = ((FesaContentOutlineConfiguration.OutlineNodeActionManager) manager).getTreeViewer();
        for (Object item : ((IStructuredSelection) viewer.getSelection()).toList()) {
            if (viewer.getExpandedState(item)) {
                viewer.collapseToLevel(item, AbstractTreeViewer.ALL_LEVELS);
            } else {
                viewer.expandToLevel(item, AbstractTreeViewer.ALL_LEVELS);
            }
        }
    }
}
