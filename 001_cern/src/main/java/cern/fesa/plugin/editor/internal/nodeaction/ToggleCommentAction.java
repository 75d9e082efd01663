package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.wst.xml.core.internal.document.CommentImpl;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action to (un)comment a node on the DOM tree.
 */
public class ToggleCommentAction extends BaseAction {

    /**
     * Global constants.
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ToggleCommentAction.class.getName());

    private static final String TOGGLE_COMMENT = "Toggle Comment";

    private final List list;

    private final boolean toggle;

    /**
     * Constructs an action to (un)comment the specified node.
     * 
     * @param manager
     *            the node action manager
     * @param node
     *            the node to (un)comment
     * @param toggle
     *            a flag indicating whether to comment(true)/uncomment(false) the item.
     */
    public ToggleCommentAction(AbstractNodeActionManager manager, Node node, boolean toggle) {
        super(manager, TOGGLE_COMMENT);
        // The list is a singleton and cannot be changed.
        this.list = Collections.singletonList(node);
        this.toggle = toggle;
    }

    /**
     * Constructs an action to (un)comment the node set.
     * 
     * @param manager
     *            the node action manager
     * @param nodes
     *            the list of nodes
     * @param toggle
     *            a flag indicating whether to comment(true)/uncomment(false) the item.
     */
    public ToggleCommentAction(AbstractNodeActionManager manager, List nodes, boolean toggle) {
        super(manager, TOGGLE_COMMENT);
        this.list = nodes;
        this.toggle = toggle;
    }

    /**
     * @see AbstractNodeActionManager.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return TOGGLE_COMMENT;
    }

    /**
     * Runs the node action. The action is only run if the model is editable. Elements are replaced by
     * comments holding their text; comments are replaced by their content.
     * 
     * @see AbstractNodeActionManager.NodeAction#run()
     */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                try {
                    // One flag decides for the whole list. With toggle true every node must be an
                    // Element, otherwise every node must be a CommentImpl. The catch below does
                    // not cover ClassCastException.
                    if (toggle) {
                        Element element = (Element) iter.next();
                        // The element's serialized markup, children included, becomes the comment
                        // text.
                        Comment comment = element.getOwnerDocument().createComment(XmlUtils.nodeToString(element));
                        Node parentNode = element.getParentNode();
                        parentNode.replaceChild(comment, element);
                    } else {
                        CommentImpl comment = (CommentImpl) iter.next();
                        // The comment's whole span, delimiters included, is replaced in the text
                        // by its content, which is then parsed again as markup. For example,
                        // "<!--<a/>-->" at offset 10 gives start 10 and length 11 and becomes
                        // "<a/>".
                        int start = comment.getStartOffset();
                        int length = comment.getEndOffset() - start;
                        comment.getStructuredDocument().replace(start, length, comment.getNodeValue());
                    }
                } catch (DOMException | TransformerFactoryConfigurationError | TransformerException | BadLocationException e) {
                    // A failure is logged for that node only, and the loop goes on with the next
                    // one.
                    LOGGER.error("could not comment nodes: {}", e.getMessage());
                }
            }
            manager.endNodeAction(this);
        }
    }

}
