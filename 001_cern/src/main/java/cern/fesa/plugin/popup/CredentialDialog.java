/*
 * Asks for a login, a password and an e-mail address in a modal dialog. The values given to the
 * constructor prefill the three fields. On OK, okPressed copies the field texts back into the same
 * fields that held the prefill, so the getters return the edited values after the dialog has
 * closed. On cancel they return the prefill unchanged, which is why callers check wasCanceled
 * first.
 */
package cern.fesa.plugin.popup;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the repository and database login, password and e-mail address, prefilled with the
 * given values. Open it on the UI thread; the answers stay readable after it is closed.
 */
public class CredentialDialog extends Dialog
{
    private final File projectRoot;

    private String userName;

    private String password;

    private String email;

    private Text userNameText;

    private Text passwordText;

    private Text emailText;

    /**
     * @param projectRoot the project the credentials are asked for, or null
     */
    public CredentialDialog(Shell parent, File projectRoot, String userName, String password, String email)
    {
        super(parent);
        this.projectRoot = projectRoot;
        this.userName = userName;
        this.password = password;
        this.email = email;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        // The title names the project's folder when one is given: a root of /ws/Foo gives "FESA
        // credentials for Foo".
        shell.setText(projectRoot == null ? "FESA credentials" : "FESA credentials for " + projectRoot.getName());
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns, because each addField call adds exactly one label cell and one text cell,
        // which form one row.
        area.setLayout(new GridLayout(2, false));
        userNameText = addField(area, "Login:", userName, SWT.BORDER);
        passwordText = addField(area, "Password:", password, SWT.BORDER | SWT.PASSWORD);
        emailText = addField(area, "E-mail:", email, SWT.BORDER);
        return area;
    }

    private Text addField(Composite parent, String label, String value, int style)
    {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null prefill shows as an empty field, since SWT's Text.setText does not accept null.
        text.setText(value == null ? "" : value);
        return text;
    }

    @Override
    protected void okPressed()
    {
        // The texts must be read before super.okPressed closes the dialog, because the Text
        // widgets cannot be read once they are disposed.
        userName = userNameText.getText();
        password = passwordText.getText();
        email = emailText.getText();
        super.okPressed();
    }

    /**
     * True when the dialog was closed other than with OK.
     */
    public boolean wasCanceled()
    {
        // Cancel and closing the window both leave a return code other than OK_ID, so both count
        // as canceled.
        return getReturnCode() != IDialogConstants.OK_ID;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEmail()
    {
        return email;
    }
}
