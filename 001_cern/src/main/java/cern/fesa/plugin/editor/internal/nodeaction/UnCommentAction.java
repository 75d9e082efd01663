package cern.fesa.plugin.editor.internal.nodeaction;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Action to uncomment a node on the DOM tree.
 */
public class UnCommentAction extends BaseAction {

    /**
     * Global constants.
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UnCommentAction.class.getName());

    private static final String UNCOMMENT = "Uncomment";

    private final List list;

    /**
     * Constructs an action to uncomment the specified node.
     * 
     * @param manager
     *            the node action manager
     * @param node
     *            the node to uncomment
     */
    public UnCommentAction(AbstractNodeActionManager manager, Node node) {
        super(manager, UNCOMMENT);
        // The list is a singleton and cannot be changed.
        list = Collections.singletonList(node);
    }

    /**
     * Constructs an action to uncomment the node set.
     * 
     * @param manager
     *            the node action manager
     * @param nodes
     *            the list of nodes
     */
    public UnCommentAction(AbstractNodeActionManager manager, List nodes) {
        super(manager, UNCOMMENT);
        list = nodes;
    }

    /**
     * @see AbstractNodeActionManager.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return UNCOMMENT;
    }

    /**
     * Runs the node action. The action is only run if the model is editable. Each comment is replaced
     * by a text node holding its content.
     * 
     * @see AbstractNodeActionManager.NodeAction#run()
     */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                // The cast is outside the try, so a non-Comment node ends the run with a
                // ClassCastException.
                Comment comment = (Comment) iter.next();
                try {
                    // The content becomes a plain text node and is not parsed again. Markup inside
                    // the comment therefore stays text, unlike the uncomment branch of
                    // ToggleCommentAction.
                    Text text = comment.getOwnerDocument().createTextNode(comment.getNodeValue());
                    Node parentNode = comment.getParentNode();
                    parentNode.replaceChild(text, comment);
                } catch (DOMException | TransformerFactoryConfigurationError e) {
                    // A failure is logged for that comment only, and the remaining comments are
                    // still processed.
                    LOGGER.error("could not comment nodes: {}", e.getMessage());
                }
            }
            manager.endNodeAction(this);
        }
    }
}
