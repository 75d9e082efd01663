/*
 * Shows one radio button per given release environment and records which one is chosen. The first
 * choice is the release manager's current environment when the list contains it, else the first
 * entry. The constructor fixes that choice, so getSelectedEnvironment returns a value even if the
 * page is never shown.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Selects one of the release environments, the current one at first. The selection is not applied
 * here: the wizard applies it when it runs.
 */
public class EnvironmentSelectionPage extends WizardPage
{
    private final List<ReleaseEnvironment> environments;

    private ReleaseEnvironment selectedEnvironment;

    /**
     * @param actionDescription ends the sentence "Select the environment in which to ..."
     */
    public EnvironmentSelectionPage(List<ReleaseEnvironment> environments, String actionDescription)
    {
        super("environmentSelection");
        setTitle("Environment");
        setDescription("Select the environment in which to " + actionDescription);
        this.environments = environments;
        ReleaseEnvironment current = ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment();
        // Needs a non-empty list: with an empty one, get(0) throws IndexOutOfBoundsException.
        selectedEnvironment = environments.contains(current) ? current : environments.get(0);
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        for (final ReleaseEnvironment environment : environments)
        {
            final Button button = new Button(container, SWT.RADIO);
            button.setText(environment.getName() + " (database " + environment.getDatabaseEnvironment() + ")");
            // Only the button of the first choice starts checked; equals is used so an equal
            // instance from the manager still matches.
            button.setSelection(environment.equals(selectedEnvironment));
            button.addListener(SWT.Selection, e ->
            {
                // A radio group fires Selection on both the newly checked and the unchecked
                // button, so only the checked one updates the field.
                if (button.getSelection())
                {
                    selectedEnvironment = environment;
                }
            });
        }
        setControl(container);
    }

    public ReleaseEnvironment getSelectedEnvironment()
    {
        return selectedEnvironment;
    }
}
