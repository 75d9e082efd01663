package cern.fesa.plugin.wizard;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the plug-in's wizards: their window title, and a progress monitor part for the work they
 * run with getContainer().run(...).
 */
public abstract class FesaWizard extends Wizard
{
    public FesaWizard()
    {
        super();
        setWindowTitle("FESA");
        setNeedsProgressMonitor(true);
    }
}
