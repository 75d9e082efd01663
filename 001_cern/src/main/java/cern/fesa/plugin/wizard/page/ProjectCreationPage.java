package cern.fesa.plugin.wizard.page;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * First page of the new-project wizards: the project name, checked by the wizard's validator, and
 * whether the project is shared in its repository. The project goes into the workspace folder.
 */
public class ProjectCreationPage extends WizardPage
{
    private final IInputValidator nameValidator;

    private String projectName;

    private boolean projectShared;

    /**
     * @param nameValidator gives the error of a name, or null for a usable one
     * @param initialName the name the page starts with
     */
    public ProjectCreationPage(IInputValidator nameValidator, String initialName)
    {
        super("projectCreation");
        setTitle("Project");
        this.nameValidator = nameValidator;
        this.projectName = initialName;
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        new Label(container, SWT.NONE).setText("Project name:");
        final Text name = new Text(container, SWT.BORDER);
        name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        name.setText(projectName);
        name.addModifyListener(e ->
        {
            projectName = name.getText().trim();
            validate(true);
        });

        final Button share = new Button(container, SWT.CHECK);
        share.setText("Share the project in its repository");
        share.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        share.addListener(SWT.Selection, e -> projectShared = share.getSelection());

        setControl(container);
        // The starting name is not reported as an error before the user typed anything.
        validate(false);
        name.setFocus();
    }

    private void validate(boolean showError)
    {
        String error = nameValidator.isValid(projectName);
        setErrorMessage(showError ? error : null);
        setPageComplete(error == null);
    }

    public String getProjectName()
    {
        return projectName;
    }

    public boolean isProjectShared()
    {
        return projectShared;
    }
}
