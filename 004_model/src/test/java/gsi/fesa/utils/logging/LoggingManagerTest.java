/*
 * Tests the logger returned by LoggingManager. It fills {} placeholders in order, prints throwable
 * arguments as text, and attaches a trailing leftover throwable. Calls below the level are
 * dropped, and warn and error map to java.util.logging levels. A handler on a java.util.logging
 * logger with the same name captures the records.
 */
package gsi.fesa.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggingManagerTest
{
    /**
     * Collects every record the handler receives, in order; each test instance has its own list.
     */
    private final List<LogRecord> records = new ArrayList<LogRecord>();

    private ILogger loggerRecordingAt(Level level)
    {
        // Uses the same name as the logger requested below, so records arrive here. Parent
        // handlers are turned off so nothing reaches the console, and the level decides which
        // calls are published.
        Logger julLogger = Logger.getLogger(LoggingManagerTest.class.getName());
        julLogger.setUseParentHandlers(false);
        julLogger.setLevel(level);
        // A handler is added on each call, so calling this twice in one test would record each
        // message twice.
        julLogger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        return LoggingManager.getLogger(LoggingManagerTest.class.getName());
    }

    @Test
    void fillsPlaceholdersAndAttachesALeftOverThrowable()
    {
        ILogger logger = this.loggerRecordingAt(Level.INFO);
        IllegalStateException failure = new IllegalStateException("boom");

        // Two placeholders and two arguments give a complete message with no throwable.
        logger.info("Inject {} into {}", "C", "C_DU");
        // The throwable fills the second placeholder with its text form and is not attached; the
        // third placeholder stays "{}".
        logger.error("Could not read {} ({}) {}", "a.design", failure);
        // The first failure fills the placeholder and the last one is attached as the thrown
        // value; "extra" is dropped.
        logger.warn("Timing V1 {}", failure, "extra", failure);
        // Without arguments, the braces stay in the message.
        logger.error("Plain {}");
        // Debug is below INFO, so only four records are kept.
        logger.debug("below the level {}", "x");

        assertEquals(4, this.records.size());
        assertEquals("Inject C into C_DU", this.records.get(0).getMessage());
        assertNull(this.records.get(0).getThrown());
        assertEquals("Could not read a.design (java.lang.IllegalStateException: boom) {}",
                this.records.get(1).getMessage());
        assertNull(this.records.get(1).getThrown());
        assertEquals("Timing V1 java.lang.IllegalStateException: boom", this.records.get(2).getMessage());
        assertSame(failure, this.records.get(2).getThrown());
        // warn maps to WARNING and error maps to SEVERE.
        assertEquals(Level.WARNING, this.records.get(2).getLevel());
        assertEquals("Plain {}", this.records.get(3).getMessage());
        assertEquals(Level.SEVERE, this.records.get(3).getLevel());
    }
}
