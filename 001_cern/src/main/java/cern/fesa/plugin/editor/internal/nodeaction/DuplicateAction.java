package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Node;

/**
 * Action to insert a copy of a node, with all its content, right after it.
 */
@SuppressWarnings("restriction")
public class DuplicateAction extends BaseAction {

    private static final String DUPLICATE = "Duplicate";

    private final Node target;

    /**
     * Constructs a duplicate action.
     * 
     * @param manager
     *            the node action manager
     * @param target
     *            the node to duplicate; null when the content model allows no copy (the caller
     *            then disables the action)
     */
    public DuplicateAction(AbstractNodeActionManager manager, Node target) {
        super(manager, DUPLICATE);
        this.target = target;
    }

    /**
     * @see org.eclipse.wst.xml.ui.internal.actions.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return DUPLICATE;
    }

    /**
     * Inserts the copy after the target, formatted, and selects it.
     */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            manager.insertNodesAtIndex(target.getParentNode(),
                    Collections.singletonList(target.cloneNode(true)),
                    XmlUtils.getNodeIndex(target) + 1,
                    true);
            manager.endNodeAction(this);
        }
    }
}
