/*
 * Lists the field elements of the document that owns the property element, lets the user pick one
 * or more on a single page, and hands the picks to the action on finish. The constructor reads the
 * fields once. The page adds its list rows in that same order, so a selected row index maps
 * straight to an element of fields. The selection list is rebuilt on each list event and is the
 * only state shared between the page and performFinish.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;

/**
 * Selects fields of the design; the action then inserts items referencing them into the property.
 */
public class ReferenceInsertionWizard extends FesaWizard
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ReferenceInsertionWizard.class
            .getName());

    private final ReferenceInsertionAction action;

    private final Element propertyElement;

    private final List<Element> fields;

    private final List<Element> selectedFields = new ArrayList<Element>();

    public ReferenceInsertionWizard(ReferenceInsertionAction action, Element propertyElement)
    {
        super();
        this.action = action;
        this.propertyElement = propertyElement;
        // Starts empty so that a failed read still builds the wizard with no fields instead of
        // throwing; the page then shows its error message.
        List<Element> designFields = Collections.emptyList();
        try
        {
            designFields = new DesignClass(propertyElement.getOwnerDocument()).getFieldElements();
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not read the fields of the design.", e);
        }
        this.fields = designFields;
    }

    @Override
    public void addPages()
    {
        addPage(new FieldSelectionPage());
    }

    @Override
    public boolean performFinish()
    {
        // Passes the live list, which holds the rows selected at the last selection event; the
        // page marks itself complete only while this list is non-empty.
        action.insertReferences(selectedFields);
        return true;
    }

    private class FieldSelectionPage extends WizardPage
    {
        FieldSelectionPage()
        {
            super("fieldSelection");
            setTitle("Insert references");
            setDescription("Select the fields that property " + propertyElement.getAttribute("name")
                    + " references.");
        }

        @Override
        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout(1, false));
            new Label(container, SWT.NONE).setText("Fields:");
            final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(container, SWT.MULTI
                    | SWT.BORDER | SWT.V_SCROLL);
            list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            for (Element field : fields)
            {
                // Row text is the field's name followed by the name of its parent node, e.g.
                // "current (setting)" for a field named current under a setting element.
                list.add(field.getAttribute("name") + " (" + field.getParentNode().getNodeName() + ")");
            }
            list.addListener(SWT.Selection, e ->
            {
                // Cleared and refilled from all selected indices rather than tracking single
                // changes, since one multi-selection event can add and drop several rows; index i
                // is fields.get(i) because rows were added in the same order.
                selectedFields.clear();
                for (int index : list.getSelectionIndices())
                {
                    selectedFields.add(fields.get(index));
                }
                setPageComplete(!selectedFields.isEmpty());
            });
            if (fields.isEmpty())
            {
                setErrorMessage("The design has no field.");
            }
            setControl(container);
            // Incomplete until the first selection event, so the wizard cannot finish with nothing
            // chosen.
            setPageComplete(false);
        }
    }
}
