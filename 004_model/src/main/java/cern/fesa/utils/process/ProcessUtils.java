package cern.fesa.utils.process;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessUtils
{
    private static final ILogger LOGGER = LoggingManager.getLogger(ProcessUtils.class.getName());

    /**
     * Runs the command line through the shell in the working directory and waits for its end. Its
     * output (standard and error) is logged line by line; a non-zero exit code throws IOException.
     */
    public static void launchProcess(String commandLine, File workingDir) throws IOException, InterruptedException
    {
        LOGGER.info("Running '{}' in {}", commandLine, workingDir);
        Process process = new ProcessBuilder("/bin/sh", "-c", commandLine).directory(workingDir)
                .redirectErrorStream(true).start();

        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            String line;
            while ((line = output.readLine()) != null)
            {
                LOGGER.info(line);
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0)
            throw new IOException("'" + commandLine + "' failed with exit code " + exitCode);
    }
}
