package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.wizard.FieldInsertionWizard;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Node;

/**
 * An action for inserting the selected fields in a property.
 */
public class FieldInsertionAction extends AbstractItemAction {

    /**
     * Global constants
     */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FieldInsertionAction.class.getName());

    private static final String INSERT_FIELD = "Insert field(s) in property";

    /**
     * the selected field XML nodes
     */
    private List fieldNodes;

    /**
     * Constructs the field insertion action.
     * 
     * @param manager
     *            - the node action manager
     * 
     * @param fieldNodes
     *            - the list of selected field nodes
     */
    public FieldInsertionAction(AbstractNodeActionManager manager, List fieldNodes) {
        super(manager, INSERT_FIELD);
        this.fieldNodes = fieldNodes;
    }

    /**
     * @see AbstractNodeActionManager.NodeAction#getUndoDescription()
     */
    public String getUndoDescription() {

        return INSERT_FIELD;
    }

    /**
     * Inserts the selected field in the property.
     * 
     * @see AbstractNodeActionManager.NodeAction#run()
     */
    @Override
    public void run() {
        super.run();

        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            try {
                // The design is built from the owner document of the first field node, so
                // fieldNodes must not be empty.
                DesignClass design = (DesignClass) FesaEntityFactory.newFesaEntity(((Node) fieldNodes.get(0)).getOwnerDocument());

                // Fields may differ in field category as long as their categories map to the same
                // property category.
                if (!selectedSameFieldCategory(design)) {
                    String message = "Please select fields of same category. ";
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", message);
                } else {

                    if (design != null) {
                        // The property element is null here. The wizard must call
                        // setPropertyElement before insertReferences or insertItems is used.
                        ReferenceInsertionAction referenceInsertionAction = new ReferenceInsertionAction(manager, null);
                        // just to have the method insertItems in the
                        // referenceInsertionAction

                        FieldInsertionWizard fieldInsertionWizard = new FieldInsertionWizard(referenceInsertionAction,
                                fieldNodes,
                                design);
                        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                        WizardDialog wizard = new WizardDialog(shell, fieldInsertionWizard);
                        // WizardDialog blocks until closed by default, so endNodeAction runs after
                        // the wizard's edits.
                        wizard.open();
                    }
                }

            } catch (FesaException e) {
                // A FesaException is only logged, and the node action is still ended below.
                LOGGER.error("Could not complete the field insertion action.", e);
            }
            manager.endNodeAction(this);
        }
    }

    /**
     * Tests if all the selected fields belong to field categories of the same property category.
     * 
     * @param design
     *            - the class design
     * 
     * @return - true or false
     * @throws FesaException
     *             - signals that a FESA error has occurred.
     */
    public boolean selectedSameFieldCategory(DesignClass design) throws FesaException {

        // The field category comes from the tag name of each field's parent element. The loop also
        // checks the first node again, against itself.
        DesignClass.FieldCategory fieldCategory = DesignClass.FieldCategory.getValue(((Node) fieldNodes.get(0)).getParentNode().getNodeName());
        DesignClass.PropertyCategory propertyCategory = DesignClassUtils.getFieldPropertyCategory(fieldCategory);
        DesignClass.FieldCategory currentFieldCategory;
        DesignClass.PropertyCategory currentPropertyCategory;
        for (Object fieldNode : fieldNodes) {
            currentFieldCategory = DesignClass.FieldCategory.getValue(((Node) fieldNode).getParentNode().getNodeName());
            currentPropertyCategory = DesignClassUtils.getFieldPropertyCategory(currentFieldCategory);
            if (!propertyCategory.equals(currentPropertyCategory)) {
                return false;
            }
        }

        return true;
    }
}
