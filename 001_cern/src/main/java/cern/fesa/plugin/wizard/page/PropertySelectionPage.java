/*
 * Lists the names of the design's setting or acquisition properties, chosen by the category, in a
 * single- or multi-select list and keeps the selected names. getPropertyNames picks the element
 * list by category and maps it to name attributes. createControl fills the list from it and shows
 * an error when it is empty. The page becomes complete only once at least one name is selected,
 * and the kept names are replaced wholesale on each selection event.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;

/**
 * Selects properties of the design among those of a category: setting properties (plain and the
 * lab's) for the setting category, acquisition properties for the acquisition one.
 */
public class PropertySelectionPage extends WizardPage
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(PropertySelectionPage.class.getName());

    private final DesignClass design;

    private final boolean singleSelection;

    private final DesignClass.PropertyCategory category;

    /**
     * Starts empty and non-null, so the getter returns an empty list before any selection; later
     * it holds an Arrays.asList view, whose add and remove throw UnsupportedOperationException.
     */
    private List<String> selectedProperties = new ArrayList<String>();

    /**
     * @param singleSelection whether at most one property may be selected
     */
    public PropertySelectionPage(DesignClass design, boolean singleSelection, DesignClass.PropertyCategory category)
    {
        super("propertySelection");
        setTitle("Properties");
        setDescription("Select the properties (" + category + ") to insert the fields into.");
        this.design = design;
        this.singleSelection = singleSelection;
        this.category = category;
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        new Label(container, SWT.NONE).setText("Properties:");
        final org.eclipse.swt.widgets.List properties = new org.eclipse.swt.widgets.List(container, SWT.BORDER
                | SWT.V_SCROLL | (singleSelection ? SWT.SINGLE : SWT.MULTI));
        properties.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        try
        {
            for (String name : getPropertyNames(design, category))
            {
                properties.add(name);
            }
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not read the properties of the design.", e);
        }
        // Also reached when the read failed, so a read error and a design without such properties
        // show the same message.
        if (properties.getItemCount() == 0)
        {
            setErrorMessage("The design has no property of the kind " + category + ".");
        }
        properties.addListener(SWT.Selection, e ->
        {
            // Names, not indices, are kept, so callers get the name attributes exactly as listed.
            selectedProperties = Arrays.asList(properties.getSelection());
            setPageComplete(!selectedProperties.isEmpty());
        });

        setControl(container);
        setPageComplete(false);
    }

    /**
     * @return the names of the design's properties of the category, in document order
     */
    static List<String> getPropertyNames(DesignClass design, DesignClass.PropertyCategory category)
            throws FesaException
    {
        List<Element> elements;
        // SETTING and GSI_SETTING share the setting properties; every other category takes the
        // acquisition properties.
        switch (category)
        {
            case SETTING:
            case GSI_SETTING:
                elements = design.getSettingPropertyElements();
                break;
            default:
                elements = design.getAcquisitionPropertyElements();
                break;
        }
        List<String> names = new ArrayList<String>();
        for (Element element : elements)
        {
            // Per DOM, getAttribute returns an empty string for an element without a name
            // attribute, so such a property is listed as an empty row.
            names.add(element.getAttribute("name"));
        }
        return names;
    }

    /**
     * @return the names of the selected properties
     */
    public List<String> getSelectedPropertiesByFieldType()
    {
        return selectedProperties;
    }
}
