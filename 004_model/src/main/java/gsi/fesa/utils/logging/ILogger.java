package gsi.fesa.utils.logging;

/**
 * Logger facade. Messages may hold "{}" placeholders, filled in order by the arguments that follow;
 * a last Throwable argument left over after the placeholders is logged as the attached exception.
 */
public interface ILogger
{
    void trace(String msg);

    void trace(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);
}
