package gsi.fesa.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers of the model and control layers, backed by java.util.logging: a logger named
 * like its class, so that its level and handlers are set through the java.util.logging hierarchy.
 * Levels map as trace FINEST, debug FINE, info INFO, warn WARNING and error SEVERE.
 */
public class LoggingManager
{
    public static ILogger getLogger(String name)
    {
        return new JulLogger(Logger.getLogger(name));
    }

    private static class JulLogger implements ILogger
    {
        private final Logger logger;

        JulLogger(Logger logger)
        {
            this.logger = logger;
        }

        private void log(Level level, String msg, Throwable t)
        {
            // The logger name stands for the source class, as the callers name their logger after
            // it; java.util.logging would otherwise report this wrapper.
            this.logger.logp(level, this.logger.getName(), null, msg, t);
        }

        /**
         * Fills each "{}" of the format, in order, with the next argument; placeholders without an
         * argument stay as they are.
         */
        private void logFormat(Level level, String format, Object[] args)
        {
            if (!this.logger.isLoggable(level))
                return;

            StringBuilder text = new StringBuilder();
            int from = 0;
            int used = 0;
            int at = format.indexOf("{}");
            while (at >= 0 && used < args.length)
            {
                text.append(format, from, at).append(args[used++]);
                from = at + 2;
                at = format.indexOf("{}", from);
            }
            text.append(format.substring(from));

            // A Throwable left over after the placeholders is the attached exception.
            Throwable t = null;
            if (used < args.length && args[args.length - 1] instanceof Throwable)
                t = (Throwable) args[args.length - 1];

            this.log(level, text.toString(), t);
        }

        @Override
        public void trace(String msg)
        {
            this.log(Level.FINEST, msg, null);
        }

        @Override
        public void trace(String format, Object... args)
        {
            this.logFormat(Level.FINEST, format, args);
        }

        @Override
        public void debug(String msg)
        {
            this.log(Level.FINE, msg, null);
        }

        @Override
        public void debug(String format, Object... args)
        {
            this.logFormat(Level.FINE, format, args);
        }

        @Override
        public void debug(String msg, Throwable t)
        {
            this.log(Level.FINE, msg, t);
        }

        @Override
        public void info(String msg)
        {
            this.log(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args)
        {
            this.logFormat(Level.INFO, format, args);
        }

        @Override
        public void info(String msg, Throwable t)
        {
            this.log(Level.INFO, msg, t);
        }

        @Override
        public void warn(String msg)
        {
            this.log(Level.WARNING, msg, null);
        }

        @Override
        public void warn(String format, Object... args)
        {
            this.logFormat(Level.WARNING, format, args);
        }

        @Override
        public void warn(String msg, Throwable t)
        {
            this.log(Level.WARNING, msg, t);
        }

        @Override
        public void error(String msg)
        {
            this.log(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String format, Object... args)
        {
            this.logFormat(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t)
        {
            this.log(Level.SEVERE, msg, t);
        }
    }
}
