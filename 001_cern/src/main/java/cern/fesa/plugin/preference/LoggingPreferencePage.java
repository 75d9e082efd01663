/*
 * Provides the workbench preference page for the plugin's logging: a read-only level combo, a log
 * directory field with a browse button, and a "bring console to front" checkbox. createContents
 * fills the widgets from the plugin's preference store, which init must have set first. performOk
 * checks the directory, writes the three values back and then pushes the level and file handler to
 * LoggingManagerConsole. The static getLevel and configureLogDirectory are public so other code
 * can apply stored settings the same way.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import gsi.fesa.plugin.logging.LoggingManagerConsole;

import java.io.File;
import java.util.logging.Level;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LoggingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
  /**
   * A level is stored as its index in this array, and getLevel maps the same indices, so
   * reordering entries changes the meaning of already stored values.
   */
  public static final String[] LOG_LEVELS = { "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "OFF" };
  /**
   * Index 3 is "INFO" in LOG_LEVELS, which getLevel turns into Level.INFO.
   */
  public static final int DEFAULT_LOG_LEVEL_INDEX = 3;
  public static final String DEFAULT_LOG_DIRECTORY = System.getProperty("user.home") + "/.logs/fesa-plugin";
  /**
   * Preference store keys; the level is stored as an int index, the directory as a string, and the
   * console flag as a boolean.
   */
  public static final String LOG_LEVEL = "fesaLog.level";
  public static final String LOG_DIRECTORY = "fesaLog.directory";
  public static final String BRING_CONSOLE_TO_FRONT = "CONSOLE_TO_FRONT";

  private static final String APPENDER_ID = "FesaPlugin";
  private static final String LOG_EXTENSION = ".log";

  private Combo logLevel;
  private Text logDirectory;
  private Button consoleToFront;

  @Override
  public void init(IWorkbench workbench)
  {
    setPreferenceStore(Activator.getDefault().getPreferenceStore());
    setDescription(Messages.get(Message.LOGGING_PREFERENCE_PAGE_DESCRIPTION));
  }

  @Override
  protected Control createContents(Composite parent)
  {
    IPreferenceStore prefs = getPreferenceStore();

    Composite container = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(3, false);
    container.setLayout(layout);

    Label level = new Label(container, SWT.NONE);
    level.setText(Messages.get(Message.LOG_LEVEL));

    logLevel = new Combo(container, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
    logLevel.setItems(LOG_LEVELS);
    // The stored int is taken directly as the combo index, so it must stay in step with
    // LOG_LEVELS.
    logLevel.select(prefs.getInt(LOG_LEVEL));
    GridData gridData = new GridData();
    gridData.horizontalSpan = 2;
    logLevel.setLayoutData(gridData);

    Label directory = new Label(container, SWT.NONE);
    directory.setText(Messages.get(Message.LOG_DIRECTORY));

    logDirectory = new Text(container, SWT.BORDER);
    logDirectory.setText(prefs.getString(LOG_DIRECTORY));
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    logDirectory.setLayoutData(gridData);

    Button browse = new Button(container, SWT.PUSH);
    browse.setText(Messages.get(Message.BROWSE));
    browse.addListener(SWT.Selection, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        DirectoryDialog dirDialog = new DirectoryDialog(getShell());
        // Blocks until the user picks a folder or closes the dialog.
        String selectedDirectory = dirDialog.open();
        // open() returns null when the dialog is cancelled
        if (selectedDirectory != null)
        {
          logDirectory.setText(selectedDirectory);
        }
      }
    });

    consoleToFront = new Button(container, SWT.CHECK);
    consoleToFront.setText(Messages.get(Message.BRING_CONSOLE_TO_FRONT));
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    gridData.horizontalSpan = 3;
    consoleToFront.setLayoutData(gridData);
    consoleToFront.setSelection(prefs.getBoolean(BRING_CONSOLE_TO_FRONT));

    return container;
  }

  @Override
  public boolean performOk()
  {
    IPreferenceStore prefs = getPreferenceStore();
    // Is -1 when nothing is selected; that value is stored as is and getLevel turns it into
    // SEVERE.
    int levelIndex = logLevel.getSelectionIndex();
    File logDir = new File(logDirectory.getText());

    // An empty field becomes new File(""), which is not a directory, so the page shows the error
    // and returning false keeps the dialog open with nothing stored.
    if (!logDir.isDirectory())
    {
      setErrorMessage(Messages.getError(ErrorMessage.INVALID_PATH, logDir.getAbsolutePath()));
      return false;
    }

    prefs.setValue(LOG_LEVEL, levelIndex);
    // The absolute path is stored, so a relative entry such as "logs" is resolved against the
    // process working directory at this point.
    prefs.setValue(LOG_DIRECTORY, logDir.getAbsolutePath());
    prefs.setValue(BRING_CONSOLE_TO_FRONT, consoleToFront.getSelection());

    // Stored values are applied to the running logger only after the store is written.
    Level level = getLevel(levelIndex);
    LoggingManagerConsole.setLevel(level);

    configureLogDirectory(logDir.getAbsolutePath());
    return true;
  }

  @Override
  protected void performDefaults()
  {
    // Resets only the widgets and the live logger; the preference store changes only when
    // performOk runs.
    logLevel.select(DEFAULT_LOG_LEVEL_INDEX);
    logDirectory.setText(DEFAULT_LOG_DIRECTORY);
    consoleToFront.setSelection(true);

    Level level = getLevel(DEFAULT_LOG_LEVEL_INDEX);
    LoggingManagerConsole.setLevel(level);

    configureLogDirectory(DEFAULT_LOG_DIRECTORY);
  }

  /**
   * Maps a LOG_LEVELS index to a java.util.logging level: FATAL and ERROR both give SEVERE, DEBUG
   * gives FINE and TRACE gives FINEST. Any index outside 0..6, such as -1, also gives SEVERE.
   */
  public static Level getLevel(int levelIndex)
  {
    if (levelIndex == 0)
    {
      return Level.SEVERE;
    }
    else if (levelIndex == 1)
    {
      return Level.SEVERE;
    }
    else if (levelIndex == 2)
    {
      return Level.WARNING;
    }
    else if (levelIndex == 3)
    {
      return Level.INFO;
    }
    else if (levelIndex == 4)
    {
      return Level.FINE;
    }
    else if (levelIndex == 5)
    {
      return Level.FINEST;
    }
    else if (levelIndex == 6)
    {
      return Level.OFF;
    }
    else
    {
      return Level.SEVERE;
    }
  }

  /**
   * Only checks that the path is an existing directory before asking LoggingManagerConsole to
   * update its file handler; the path itself is not passed on. Failures are printed to standard
   * error and never reach the caller.
   */
  public static void configureLogDirectory(String logDirPath)
  {
    try
    {
      File logDir = new File(logDirPath);
      if (!logDir.isDirectory())
      {
        throw new Exception("Could not configure logger appender with path: " + logDirPath);
      }

      LoggingManagerConsole.updateFileHandler();
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
    }
  }
}
