package gsi.fesa.plugin.logging;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.preference.LoggingPreferencePage;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Hands out the loggers of the plug-in classes. Every logger below "cern.fesa" and "gsi.fesa" (the
 * plug-in, control and model classes) writes to the "FESA" console of the workbench and to the log
 * file in the directory of the logging preferences, at the level of those preferences.
 */
public class LoggingManagerConsole
{
    private static final String CONSOLE_NAME = "FESA";

    /** File name of the log in the configured directory. */
    private static final String LOG_FILE = "FesaPlugin.log";

    /** The loggers are named after their classes, so these two are the parents of them all. */
    private static final Logger[] ROOT_LOGGERS = { Logger.getLogger("cern.fesa"), Logger.getLogger("gsi.fesa") };

    private static FileHandler fileHandler;

    public static ILogger getConsoleLogger(String name)
    {
        return LoggingManager.getLogger(name);
    }

    /**
     * Adds the console and applies the stored level and log directory; called once when the
     * plug-in starts.
     */
    public static void start(IPreferenceStore preferences) throws IOException
    {
        MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
        addHandler(new ConsoleHandler(console, preferences));

        setLevel(LoggingPreferencePage.getLevel(preferences.getInt(LoggingPreferencePage.LOG_LEVEL)));
        updateFileHandler();
    }

    public static void setLevel(Level level)
    {
        for (Logger logger : ROOT_LOGGERS)
        {
            logger.setLevel(level);
        }
    }

    /**
     * Replaces the log file by one in the directory stored in the preferences, which is created
     * if it does not exist yet.
     */
    public static void updateFileHandler() throws IOException
    {
        File directory = new File(Activator.getDefault().getPreferenceStore().getString(LoggingPreferencePage.LOG_DIRECTORY));
        directory.mkdirs();
        if (fileHandler != null)
        {
            for (Logger logger : ROOT_LOGGERS)
            {
                logger.removeHandler(fileHandler);
            }
            fileHandler.close();
        }
        fileHandler = new FileHandler(new File(directory, LOG_FILE).getPath(), true);
        addHandler(fileHandler);
    }

    private static void addHandler(Handler handler)
    {
        handler.setFormatter(new LineFormatter());
        for (Logger logger : ROOT_LOGGERS)
        {
            logger.addHandler(handler);
            // The records go to the console and the file only, not to the standard error stream.
            logger.setUseParentHandlers(false);
        }
    }

    /**
     * One line per record: time, level (named as on the logging preference page), the simple name
     * of the class and the message, followed by the stack trace of an attached exception.
     */
    private static class LineFormatter extends Formatter
    {
        @Override
        public String format(LogRecord record)
        {
            String name = record.getLoggerName();
            StringBuilder line = new StringBuilder(String.format("%1$tT %2$-5s %3$s - %4$s%n", record.getMillis(),
                    levelName(record.getLevel()), name.substring(name.lastIndexOf('.') + 1), record.getMessage()));
            if (record.getThrown() != null)
            {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(trace);
            }
            return line.toString();
        }

        private static String levelName(Level level)
        {
            if (level == Level.SEVERE)
            {
                return "ERROR";
            }
            if (level == Level.WARNING)
            {
                return "WARN";
            }
            if (level == Level.FINE)
            {
                return "DEBUG";
            }
            if (level == Level.FINEST)
            {
                return "TRACE";
            }
            return level.getName();
        }
    }

    /**
     * Writes the records into the console, and shows the console when the preference asks for it.
     */
    private static class ConsoleHandler extends Handler
    {
        private final MessageConsole console;

        private final MessageConsoleStream stream;

        private final IPreferenceStore preferences;

        ConsoleHandler(MessageConsole console, IPreferenceStore preferences)
        {
            this.console = console;
            this.stream = console.newMessageStream();
            this.preferences = preferences;
        }

        @Override
        public void publish(LogRecord record)
        {
            this.stream.print(getFormatter().format(record));
            if (this.preferences.getBoolean(LoggingPreferencePage.BRING_CONSOLE_TO_FRONT))
            {
                this.console.activate();
            }
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    }
}
