/*
 * Renames an action of a design class through a one-page wizard. The constructor reads the current
 * name from the element's "name" attribute and collects the design's action names. Every edit of
 * the name field trims the text, stores it in newName and runs checkName. The page is complete
 * only when checkName returns no error. performFinish then hands newName to the action, which does
 * the renaming.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ActionRenameAction;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Asks for the new name of an action of the design; the action then renames it, its references and
 * its user-code files.
 */
public class ActionRenameWizard extends FesaWizard
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(ActionRenameWizard.class.getName());

    /** Action names are C++ identifiers: they name the action's class and files. */
    static final String NAME_FORMAT = "[A-Za-z_][A-Za-z0-9_]*";

    private final ActionRenameAction action;

    private final String currentName;

    private final Set<String> actionNames;

    private String newName;

    public ActionRenameWizard(ActionRenameAction action, DesignClass design, Element actionElement)
    {
        super();
        this.action = action;
        this.currentName = actionElement.getAttribute("name");
        // newName starts as the current name, but Finish stays disabled until the first edit,
        // because the page starts incomplete.
        this.newName = currentName;
        // If reading the actions fails, the set stays empty. The duplicate check then lets every
        // well-formed name through.
        Set<String> names = Collections.emptySet();
        try
        {
            names = design.getActionNames();
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not read the actions of the design.", e);
        }
        this.actionNames = names;
    }

    @Override
    public void addPages()
    {
        addPage(new NamePage());
    }

    @Override
    public boolean performFinish()
    {
        // Always returns true, so the wizard closes whatever renameAction does.
        action.renameAction(newName);
        return true;
    }

    /**
     * @return the error of the new name, or null when the action can take it
     */
    static String checkName(String newName, String currentName, Set<String> actionNames)
    {
        // The checks run in order: empty, then format, then unchanged, then duplicate, and the
        // first failure is returned. For example, "" gives NAME_EMPTY and "2go" gives
        // NAME_INCORRECT, because a leading digit fails NAME_FORMAT.
        if (newName.isEmpty())
        {
            return Messages.getError(ErrorMessage.NAME_EMPTY, "Action name");
        }
        if (!newName.matches(NAME_FORMAT))
        {
            return Messages.getError(ErrorMessage.NAME_INCORRECT, "Action name", NAME_FORMAT);
        }
        // The comparison is case-sensitive, so renaming "myAction" to "MyAction" passes this
        // check.
        if (newName.equals(currentName))
        {
            return "The action is named " + currentName + " already.";
        }
        if (actionNames.contains(newName))
        {
            return "The class has an action " + newName + " already.";
        }
        return null;
    }

    private class NamePage extends WizardPage
    {
        NamePage()
        {
            super("actionName");
            setTitle("Rename action");
            setDescription("Rename the action " + currentName
                    + "; its references and its source files (.cpp, .h) follow.");
        }

        @Override
        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout(2, false));
            new Label(container, SWT.NONE).setText("New name:");
            final Text name = new Text(container, SWT.BORDER);
            name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            name.setText(currentName);
            // Selecting the whole prefilled name lets typing replace it at once.
            name.selectAll();
            name.addModifyListener(e ->
            {
                // The text is trimmed, so " Foo " is both checked and used as "Foo", and a field
                // of blanks counts as empty.
                newName = name.getText().trim();
                String error = checkName(newName, currentName, actionNames);
                setErrorMessage(error);
                setPageComplete(error == null);
            });
            setControl(container);
            setPageComplete(false);
        }
    }
}
