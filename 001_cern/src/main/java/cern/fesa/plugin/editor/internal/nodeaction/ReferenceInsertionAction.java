package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.ReferenceInsertionWizard;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class extends AbstractItemAction such that it implements the functionality, which inserts
 * items referencing fields into a property.
 * 
 * @see AbstractNodeActionManager
 * @see BaseAction
 */
public class ReferenceInsertionAction extends AbstractItemAction {

    /**
     * Global constants.
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ReferenceInsertionAction.class.getName());

    private static final String INSERT_REFERENCES = "Insert References";

    private Element propertyElement;

    /**
     * Constructs a reference insertion node action.
     * 
     * @param manager
     *            the node action manager
     * @param elem
     *            The element to insert items. It can only be a property element.
     */
    public ReferenceInsertionAction(AbstractNodeActionManager manager, Element elem) {
        // The menu label carries an ellipsis because a wizard opens. The undo description has
        // none.
        super(manager, "Insert References...");
        propertyElement = elem;
    }

    /**
     * @see AbstractNodeActionManager.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {
        return INSERT_REFERENCES;
    }

    /**
     * Runs the node action. The action is only run if the model is editable. The set of nodes acted upon
     * are those that are selected.
     * 
     * @see AbstractNodeActionManager.NodeAction#run()
     */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            ReferenceInsertionWizard referenceInsertionWizard = new ReferenceInsertionWizard(this, propertyElement);
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            WizardDialog wizard = new WizardDialog(shell, referenceInsertionWizard);
            // The wizard dialog blocks, so the inserts it makes fall between beginNodeAction and
            // endNodeAction.
            wizard.open();
            manager.endNodeAction(this);
        }
    }

    /**
     * Creates the nodes referencing the given fields and inserts them in the property.
     * 
     * @param fieldsToReference
     *            - list of selected fields to be referenced
     */
    public void insertReferences(List<Element> fieldsToReference) {

        Document document = propertyElement.getOwnerDocument();
        ModelQuery modelQuery = getModelQuery();
        int vc = getValidityChecking(modelQuery);
        CMElementDeclaration declValueItem = getElementDeclaration(modelQuery,
                propertyElement,
                "value-item");
        CMElementDeclaration declStateItem = getElementDeclaration(modelQuery, propertyElement, "state-item");
        List<Element> valueItems = new ArrayList<Element>();
        List<Element> stateItems = new ArrayList<Element>();
        for (Element field : fieldsToReference) {
            String refName = field.getAttribute("name");
            Node type = copyType(field);
            DesignClass.Direction direction = computeDirection(field);

            // A "state-field" referenced from a GSI-Status-Property becomes a state-item.
            // Everything else becomes a value-item unless one with the same name already exists,
            // in which case it is skipped and logged.
            if (propertyElement.getNodeName().equals("GSI-Status-Property")
                    && field.getLocalName().equals("state-field")) {
                stateItems.add(createItem(document, "state-item", refName, type, direction, refName));
            } else {
                // check for duplicate item
                if (!DesignClassUtils.containsValueItem(refName, propertyElement)) {
                    valueItems.add(createItem(document, "value-item", refName, type, direction, refName));

                } else {
                    LOGGER.error(Messages.getError(ErrorMessage.VALUE_ITEM_ALREADY_EXIST,
                            refName,
                            propertyElement.getAttribute("name")));
                }
            }
        }
        // Only the first existing "state-item", if there is one, is removed, so the new state items
        // take its place.
        if (!stateItems.isEmpty()) {
            NodeList nodelist = propertyElement.getElementsByTagName("state-item");
            Node node = nodelist.item(0);
            if (node != null) {
                propertyElement.removeChild(node);
            }
        }
        // State items are inserted before value items. Each list looks for its own first allowed
        // index, in the tree as it stands after the earlier insert.
        insertItems(modelQuery, stateItems, declStateItem, vc);
        insertItems(modelQuery, valueItems, declValueItem, vc);

    }

    /**
     * Insert the nodes in the DOM tree.
     * 
     * @param modelQuery
     * @param items
     *            - list of items to be inserted
     * @param decl
     *            - the element declaration object
     * @param vc
     *            - the validity checking
     */
    public void insertItems(ModelQuery modelQuery, List<Element> items, CMElementDeclaration decl, int vc) {

        if (!items.isEmpty()) {

            // Child indices 0 to length are tried in order (length appends after the last child),
            // and the whole list goes in at the first index the content model allows. If no index
            // allows it, nothing is inserted.
            for (int i = 0; i <= propertyElement.getChildNodes().getLength(); i++) {
                if (modelQuery.canInsert(propertyElement, decl, i, vc)) {
                    manager.insertNodesAtIndex(propertyElement, items, i, true);
                    break;
                }
            }
        } else {
            return;
        }

    }

    /**
     * Computes the "direction" attribute of an item to be created, based on the node corresponding to
     * the field to reference, and the property hosting the reference.<br>
     * The direction is "out" for acquisition and status properties, and for acquisition or
     * configuration fields; "in" for command properties; and default "in+out" otherwise.
     * 
     * @param fieldToReference
     *            the field to reference
     * @return the direction for the creation
     */
    private DesignClass.Direction computeDirection(Element fieldToReference) {
        DesignClass.Direction dir = DesignClass.Direction.INOUT;
        String propertyTag = propertyElement.getTagName();
        String categoryTag = fieldToReference.getParentNode().getNodeName();

        // The OUT conditions are tested first, so they win over "command-property". For example, a
        // configuration field referenced from a command-property gets OUT, not IN.
        if (propertyTag.equals("acquisition-property") || categoryTag
                .equals("acquisition")
                || propertyTag.equals("GSI-Acquisition-Property") || categoryTag
                        .equals("configuration")
                || propertyTag.equals("GSI-Status-Property")) {
            dir = DesignClass.Direction.OUT;
        } else if (propertyTag.equals("command-property")) {
            dir = DesignClass.Direction.IN;
        }
        return dir;
    }

    /**
     * @param propertyElement
     *            the property element
     */
    public void setPropertyElement(Element propertyElement) {
        // Needed when the action was built with a null element, as FieldInsertionAction does.
        this.propertyElement = propertyElement;
    }

}
