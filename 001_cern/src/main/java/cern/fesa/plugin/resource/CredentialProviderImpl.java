/*
 * Supplies login, password and email for repository access from the Eclipse secure storage node
 * "fesa.plugin.ui". Each getter reads its key and, if the value is empty, opens a credential
 * dialog on the UI thread through askCredentials, which saves the answers and resets the
 * repository connection before the getter reads the key again. setRepositoryManager must have been
 * called before any dialog can be needed, because askCredentials uses that field after saving.
 */
package cern.fesa.plugin.resource;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.CredentialDialog;
import cern.fesa.plugin.popup.ExceptionDialog;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.widgets.Display;

public class CredentialProviderImpl extends AbstractCredentialProvider
{
  private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(CredentialProviderImpl.class.getName());

  private RepositoryManager repositoryManager;
  private ISecurePreferences prefs;

  public CredentialProviderImpl()
  {
    // The node is created once here and shared by all getters and askCredentials.
    prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");
  }

  public void setRepositoryManager(RepositoryManager repositoryManager)
  {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public String getUserName() throws FesaException
  {
    String userName = null;

    if (prefs != null)
    {
      try
      {
        // Falls back to the system "user.name" property when no login is stored, so the dialog
        // opens only if that property is empty too.
        userName = prefs.get("login", System.getProperty("user.name"));
        if (userName == null || userName.isEmpty())
        {
          // May throw FesaException if the user cancels; otherwise the value is read again, and it
          // can still be empty if saving failed.
          askCredentials();
          userName = prefs.get("login", System.getProperty("user.name"));
        }
      }
      catch (StorageException e)
      {
        throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
      }
    }

    return userName;
  }

  @Override
  public String getPassword() throws FesaException
  {
    String password = null;

    if (prefs != null)
    {
      try
      {
        // An absent password reads as "" and so always triggers the dialog until one has been
        // saved.
        password = prefs.get("password", "");
        if (password == null || password.isEmpty())
        {
          askCredentials();
          password = prefs.get("password", "");
        }
      }
      catch (StorageException e)
      {
        throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
      }
    }

    return password;
  }

  @Override
  public String getEmail() throws FesaException
  {
    String email = null;

    if (prefs != null)
    {
      try
      {
        // Works like getPassword: no stored email means the dialog is shown.
        email = prefs.get("email", "");
        if (email == null || email.isEmpty())
        {
          askCredentials();
          email = prefs.get("email", "");
        }
      }
      catch (StorageException e)
      {
        throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
      }
    }

    return email;
  }

  /**
   * Carries the dialog's answers out of the Runnable, since the anonymous class can only capture
   * final locals and cannot assign to them.
   */
  private class AskCredentialsResult
  {
    private boolean canceled;
    private String username;
    private String password;
    private String email;

    public boolean isCanceled()
    {
      return canceled;
    }

    public void setCanceled(boolean canceled)
    {
      this.canceled = canceled;
    }

    public String getUsername()
    {
      return username;
    }

    public void setUsername(String username)
    {
      this.username = username;
    }

    public String getPassword()
    {
      return password;
    }

    public void setPassword(String password)
    {
      this.password = password;
    }

    public String getEmail()
    {
      return email;
    }

    public void setEmail(String email)
    {
      this.email = email;
    }
  }

  /**
   * The dialog is prefilled with the currently stored values. Cancelling throws FesaException to
   * the getter; storage or IO errors are shown in an ExceptionDialog and not rethrown, so the
   * getter then rereads the old values.
   */
  private void askCredentials() throws FesaException
  {
    if (prefs != null)
    {
      try
      {
        String userName = prefs.get("login", System.getProperty("user.name"));
        String password = prefs.get("password", "");
        String email = prefs.get("email", "");
        final File projectRoot = null;
        final String finalUserName = userName;
        final String finalPassword = password;
        final String finalEmail = email;
        final AskCredentialsResult result = new AskCredentialsResult();

        // syncExec runs the dialog on the UI thread and waits for it, so result is filled before
        // the checks below even when called from a worker thread.
        Display.getDefault().syncExec(new Runnable()
        {
          @Override
          public void run()
          {
            CredentialDialog dialog = new CredentialDialog(Display.getDefault().getActiveShell(), projectRoot,
                                                           finalUserName, finalPassword, finalEmail);
            dialog.open();

            result.setCanceled(dialog.wasCanceled());
            result.setUsername(dialog.getUserName());
            result.setPassword(dialog.getPassword());
            result.setEmail(dialog.getEmail());
          }
        });

        if (result.isCanceled())
        {
          throw new FesaException("Credentials not provided");
        }

        userName = result.getUsername();
        password = result.getPassword();
        email = result.getEmail();

        LOGGER.debug("Saving credentials.");
        prefs.put("login", userName, false);
        // Only the password is stored with encryption enabled; login and email are saved in plain
        // form.
        prefs.put("password", password, true);
        prefs.put("email", email, false);
        // flush writes the node to disk; without it the values would be lost when the workbench
        // exits.
        prefs.flush();

        // The connection is reset so the next repository access uses the new credentials.
        repositoryManager.resetConnection();
      }
      catch (StorageException | IOException e)
      {
        ExceptionDialog.openException(e);
      }
    }
  }
}
