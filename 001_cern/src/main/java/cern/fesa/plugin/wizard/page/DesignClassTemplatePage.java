/*
 * Gathers template names from the templates/design folder under every base resource location,
 * shows them sorted, and keeps the picked name plus the deploy-unit checkbox value. A name is
 * stored without the design extension. getTemplate puts the folder and extension back and asks the
 * resource locator for that file under the FESA version passed in. Names are listed from all
 * installations together, so the version given to getTemplate may lack the chosen one, which is
 * when it throws.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Selects the class design template that a new class starts from (the templates/design/*.design
 * files of the installed FESA versions), and whether its deploy-unit project is created too.
 */
public class DesignClassTemplatePage extends WizardPage
{
    private static final String TEMPLATE_FOLDER = "templates/design/";

    /**
     * Null until a row is selected or the first row is preselected; the page is complete only when
     * it is non-null.
     */
    private String templateName;

    private boolean automaticDUCreation;

    public DesignClassTemplatePage()
    {
        super("designClassTemplate");
        setTitle("Class template");
        setDescription("Select the template of the class design.");
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        new Label(container, SWT.NONE).setText("Template:");
        final List templates = new List(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        templates.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String name : getTemplateNames())
        {
            templates.add(name);
        }
        templates.addListener(SWT.Selection, e ->
        {
            // The list is single-select, so index 0 of the selection is the one picked name.
            templateName = templates.getSelection()[0];
            setPageComplete(true);
        });

        final Button createDeployUnit = new Button(container, SWT.CHECK);
        createDeployUnit.setText("Also create the deploy-unit project <class name>_DU");
        createDeployUnit.addListener(SWT.Selection, e -> automaticDUCreation = createDeployUnit.getSelection());

        setControl(container);
        // Preselects the first, alphabetically smallest, name and sets the field by hand, since
        // List.select does not fire the selection listener.
        if (templates.getItemCount() > 0)
        {
            templates.select(0);
            templateName = templates.getItem(0);
        }
        else
        {
            setErrorMessage("The FESA installation holds no class template.");
        }
        setPageComplete(templateName != null);
    }

    /**
     * @return the names of the templates of all installed FESA versions
     */
    private static SortedSet<String> getTemplateNames()
    {
        // The TreeSet sorts the names and merges duplicates, so a template present in several
        // installations is listed once.
        SortedSet<String> names = new TreeSet<String>();
        for (String location : ResourceLocator.getInstance().getBaseResourcesLocationList())
        {
            // listFiles returns null when the folder does not exist or cannot be read, hence the
            // null check below.
            File[] templates = new File(location, TEMPLATE_FOLDER).listFiles((dir, name) -> name
                    .endsWith(FesaDocument.DESIGN_CLASS_EXTENSION));
            if (templates != null)
            {
                for (File template : templates)
                {
                    String name = template.getName();
                    // Drops the extension by cutting its length off the end, so a file named T
                    // followed by the extension yields T.
                    names.add(name.substring(0, name.length() - FesaDocument.DESIGN_CLASS_EXTENSION.length()));
                }
            }
        }
        return names;
    }

    /**
     * @return the selected template of the FESA version
     * @throws FesaException when that version has no such template
     */
    public FesaDocument getTemplate(Version fesaVersion) throws FesaException
    {
        return new FesaDocument(ResourceLocator.getInstance().getModelResource(
                TEMPLATE_FOLDER + templateName + FesaDocument.DESIGN_CLASS_EXTENSION, fesaVersion, ResourceType.XML));
    }

    public boolean getAutomaticDUCreation()
    {
        return automaticDUCreation;
    }
}
