package cern.fesa.control.utils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process output stream to its end on its own thread and logs each line, so that the
 * process never blocks on a full pipe.
 */
public class ParallelStream extends Thread
{
    private static final ILogger LOGGER = LoggingManager.getLogger(ParallelStream.class.getName());

    private final InputStream in;

    public ParallelStream(InputStream in)
    {
        this.in = in;
    }

    @Override
    public void run()
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                LOGGER.debug(line);
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Could not read process output: " + e.getMessage());
        }
    }
}
