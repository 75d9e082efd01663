package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.MinMaxValueItemRule;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.config.PluginConfigManager;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Manages the actions for the nodes of the FESA XML model.
 */
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

    /**
     * Global constants.
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaXmlNodeActionManager.class.getName());

    /**
     * Both flags are read once, when the class loads, so configuration changes made later are not
     * seen until the plugin restarts.
     */
    private static boolean enableInsertFieldAction = ServiceLocator.getService(PluginConfigManager.class)
            .isEnableInsertFieldAction();

    private static boolean enableExposeFieldAction = ServiceLocator.getService(PluginConfigManager.class)
            .isEnableExposeFieldAction();

    /**
     * Constructs a FesaXmlNodeActionManager.
     * 
     * @param m
     *            the model
     * @param v
     *            the viewer
     * 
     */
    public FesaXmlNodeActionManager(IStructuredModel m, Viewer v) {
        super(m, v);
    }

    /**
     * Contribute free-form node context-menu actions. All actions assume that the document is locally
     * editable. Actions validate their inputs against their target context of the editing mode. Actions
     * are created and added as necessary.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedObjects
     *            the selected objects
     */
    @Override
    public void contributeActions(IMenuManager menuManager, List selectedObjects) {
        // first allow super to add its menus
        super.contributeActions(menuManager, selectedObjects);

        // take out the "Remove" menu item so that it can be appended at the end of the menu
        IContributionItem removeMenuItem = null;
        // The existing "Remove" item is pulled out here and appended again at the end. If the
        // lookup fails, the failure is only logged at debug level and the menu keeps the order the
        // superclass gave it.
        try {
            for (IContributionItem item : menuManager.getItems()) {
                if (item instanceof ActionContributionItem) {
                    ActionContributionItem actionItem = (ActionContributionItem) item;
                    if (actionItem.getAction() instanceof AbstractNodeActionManager.DeleteAction) {
                        // Only the first DeleteAction item is moved. The loop stops right away
                        // because the menu has just been changed.
                        removeMenuItem = menuManager.remove(item);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Error trying to find \"Remove\" menu item", e);
        }

        int editMode = modelQuery.getEditMode();
        // validity checking is only enforced in the strict edit mode
        int vc = (editMode == ModelQuery.EDIT_MODE_CONSTRAINED_STRICT) ? ModelQuery.VALIDITY_STRICT : ModelQuery.VALIDITY_NONE;
        int ic = ModelQuery.INCLUDE_CHILD_NODES;
        List selectedNodes = null;
        // With an empty selection no custom action and no separator are added. Only the saved
        // "Remove" item is put back.
        if (selectedObjects.size() > 0) {
            selectedNodes = getSelectedNodes(selectedObjects, true);
            contributeCommentAction(menuManager, selectedNodes, ic, vc);
            contributeMinMaxValueItemInsertionAction(menuManager, selectedNodes, ic, vc);
            // These three read only selectedNodes.get(0), so they are offered only when exactly
            // one object is selected.
            if (selectedObjects.size() == 1) {
                contributeDuplicateAction(menuManager, selectedNodes, ic, vc);
                contributeReferenceInsertionAction(menuManager, selectedNodes, ic, vc);
                contributeActionRenameAction(menuManager, selectedNodes, ic, vc);
            }
            contributeFieldPropertyAction(menuManager, selectedNodes, ic, vc);
            // the "expand selected Item" action
            contributeActionExpandSelectedItemAction(menuManager);

            // The "additions" group is the standard Eclipse slot for contributed menu items.
            // Adding it here keeps contributed items above "Remove".
            Separator additionsSep = new Separator("additions");
            additionsSep.setVisible(true);
            menuManager.add(additionsSep);
        }
        // Adding "Remove" last keeps it at the bottom of the menu, whatever the custom actions
        // added.
        try {
            if (removeMenuItem != null) {
                menuManager.add(removeMenuItem);
            }
        } catch (Exception e) {
            LOGGER.debug("Error trying to add \"Remove\" menu item", e);
        }

    }

    /**
     * Adds a "Toggle Comment" action to the context menu. The action comments the selected elements or
     * uncomments the selected comments.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeCommentAction(IMenuManager menuManager, List selectedNodes, int ic, int vc) {
        // Commenting replaces the nodes, so it is allowed only where the model would allow
        // removing them.
        boolean canComment = modelQuery.canRemove(selectedNodes, vc);
        boolean canUnComment = canComment;
        if (canComment) {
            // Can only comment Elements and show only one choice
            for (Iterator iter = selectedNodes.iterator(); iter.hasNext();) {
                Node node = (Node) iter.next();
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE: {
                        canUnComment = false;
                        break;
                    }
                    case Node.COMMENT_NODE: {
                        canComment = false;
                        break;
                    }
                    default: {
                        // mixture of selection elements, attributes or text -
                        // ignore show no multi choices
                        canComment = false;
                        canUnComment = false;
                        break;
                    }
                }
            }
        }
        // When neither choice is left, an empty list is passed, and createCommentAction disables
        // the action for an empty list. If only comments are selected, canComment is false and the
        // action uncomments.
        List selectedNodesResult = (!canComment && !canUnComment) ? Collections.EMPTY_LIST : selectedNodes;
        contributeAction(menuManager, createCommentAction(selectedNodesResult, canComment));
    }

    /**
     * Adds a "Duplicate" action to the context menu.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeDuplicateAction(IMenuManager menuManager, List selectedNodes, int ic, int vc) {
        // determine target node
        Node target = (Node) selectedNodes.get(0);
        // Duplication needs an element whose parent is also an element, so the document root is
        // never duplicated.
        Node container = target.getParentNode();
        boolean canDuplicate = false;
        if (target instanceof Element && container instanceof Element) {
            // leverage duplicate insert to check validity
            CMNode child = modelQuery.getCMNode(target);
            if (child != null) {
                // see if node can be inserted at position as check
                canDuplicate = modelQuery.canInsert((Element) container, child, XmlUtils.getNodeIndex(target) + 1, vc);
            }
        }
        // A null target gives a disabled action rather than no menu entry.
        contributeAction(menuManager, createDuplicateAction(canDuplicate ? target : null));
    }

    /**
     * Adds an "Insert References" action to the context menu for property elements.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeReferenceInsertionAction(IMenuManager menuManager, List selectedNodes, int ic, int vc) {
        Node target = (Node) selectedNodes.get(0);
        if (target instanceof Element) {
            Element elem = (Element) target;
            // The whole tag name must match, case-sensitively, and end in "-property". For
            // example, "acquisition-property" matches.
            if (elem.getTagName().matches(".*-property")) {
                contributeAction(menuManager, new ReferenceInsertionAction(this, elem));
            }
        }
    }

    /**
     * Adds an "Insert MinMaxUnits value items" action to the context menu. The action is available
     * only if all selected nodes are scalar numeric "value-item" nodes of setting properties.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeMinMaxValueItemInsertionAction(IMenuManager menuManager,
            List selectedNodes,
            int ic,
            int vc) {
        // This starts as true, so an empty node list offers the action. One failing node is enough
        // to withhold it.
        boolean canContribute = true;

        // check if all selected items allow insertion of MinMaxUnits element
        Iterator iter = selectedNodes.iterator();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();

            if (node instanceof Element) {
                Element elem = (Element) node;
                if (elem.getTagName().equals("value-item")) {
                    // The parent of a value-item is cast to Element, so it must be an element.
                    Element propertyElem = (Element) elem.getParentNode();
                    if (propertyElem.getTagName().equals("setting-property")
                            || propertyElem.getTagName().equals("GSI-Setting-Property")) {
                        if (MinMaxValueItemRule.isScalarNumeric(elem)) {
                            // continue skips the reset below. Only nodes that pass every check
                            // keep canContribute true.
                            continue;
                        }
                    }
                }
            }

            canContribute = false;
        }

        if (canContribute) {
            contributeAction(menuManager, new MinMaxUnitsValueItemInsertionAction(this, selectedNodes));
        }
    }

    /**
     * Adds a "Rename Action" action to the context menu. The action is available only for action nodes
     * or their attributes.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeActionRenameAction(IMenuManager menuManager, List selectedNodes, int ic, int vc) {
        Node target = (Node) selectedNodes.get(0);
        Element targetElem = null;
        if (target instanceof Element) {
            targetElem = (Element) target;
        } else if (target instanceof Attr) {
            targetElem = ((Attr) target).getOwnerElement();
        }
        // Matches exactly get-server-action, set-server-action, rt-action and abstract-rt-action.
        // A selected attribute counts for its owner element.
        if (targetElem != null && targetElem.getTagName().matches("((get|set)-server|(abstract-)?rt)-action")) {
            contributeAction(menuManager, new ActionRenameAction(this, targetElem));
        }
    }

    /**
     * Adds the field property actions: inserting fields in a property and exposing fields. They are
     * available only if all selected nodes are "field" elements.
     * 
     * @param menuManager
     *            the menu manager
     * @param selectedNodes
     *            the selected nodes
     * @param ic
     *            a flag indicating whether to include child nodes
     * @param vc
     *            a flag indicating the amount of validation to enforce.
     */
    protected void contributeFieldPropertyAction(IMenuManager menuManager, List selectedNodes, int ic, int vc) {
        // This ends as true only if every selected node is a "field" element. An attribute or any
        // other element ends the scan as false, and an empty list leaves it false.
        boolean selectedFieldNodes = false;

        for (Iterator iter = selectedNodes.iterator(); iter.hasNext();) {
            Node selectedNode = (Node) iter.next();
            Element targetElem = null;

            if (selectedNode instanceof Element) {
                targetElem = (Element) selectedNode;
            } else if (selectedNode instanceof Attr) {
                selectedFieldNodes = false;
                break;
            }
            if (targetElem == null || !targetElem.getTagName().equals("field")) {
                selectedFieldNodes = false;
                break;
            } else {
                selectedFieldNodes = true;
            }
        }

        if (selectedFieldNodes) {

            if (enableInsertFieldAction) {
                contributeAction(menuManager, createFieldInsertionAction(selectedNodes));
            }

            if (enableExposeFieldAction) {
                contributeAction(menuManager, createExposePropertyAction(selectedNodes));

            }
        }
    }

    /**
     * Adds the action to expand or collapse the selected item.
     * 
     * @param menuManager
     *            the menu manager
     */
    protected void contributeActionExpandSelectedItemAction(IMenuManager menuManager) {
        contributeAction(menuManager, new ExpandCollapseSelectedItemNodeAction(this));
    }

    /**
     * Creates a "Toggle Comment" action. If comment is true the selected nodes are commented, otherwise
     * they are uncommented.
     * 
     * @param selectedNodes
     *            the selected nodes
     * @param comment
     *            a flag indicating whether to comment (true) or uncomment (false).
     * 
     * @return the action
     */
    protected Action createCommentAction(List selectedNodes, boolean comment) {
        ToggleCommentAction action = new ToggleCommentAction(this, selectedNodes, comment);
        // Enabled only for a non-empty list. contributeCommentAction relies on this to disable the
        // action.
        action.setEnabled(selectedNodes.size() > 0);
        return action;
    }

    /**
     * Creates a "Duplicate" action.
     * 
     * @param target
     *            the target node
     * @return the action
     */
    protected Action createDuplicateAction(Node target) {
        DuplicateAction action = new DuplicateAction(this, target);
        action.setEnabled(target != null);
        return action;
    }

    /**
     * Creates the "Expose Property" action.
     * 
     * @param selectedNodes
     *            the selected nodes
     * @return the action
     */
    protected Action createExposePropertyAction(List selectedNodes) {
        ExposePropertyAction action = new ExposePropertyAction(this, selectedNodes);
        // Always enabled, because contributeFieldPropertyAction offers it only for an all-field
        // selection.
        action.setEnabled(true);
        return action;
    }

    /**
     * Creates the "Insert Field" action.
     * 
     * @param selectedNodes
     *            the selected nodes
     * @return the action
     */
    protected Action createFieldInsertionAction(List selectedNodes) {
        FieldInsertionAction action = new FieldInsertionAction(this, selectedNodes);
        action.setEnabled(true);
        return action;
    }

}
