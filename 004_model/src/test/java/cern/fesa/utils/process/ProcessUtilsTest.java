/*
 * Tests that ProcessUtils.launchProcess runs a command line through a shell in a given working
 * directory and fails with IOException when the command exits with a nonzero code.
 */
package cern.fesa.utils.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessUtilsTest
{
    @Test
    void runsTheCommandLineInTheWorkingDirectory(@TempDir Path dir) throws Exception
    {
        // The redirect and the relative file name show that a shell interprets the line and that
        // dir is the working directory.
        ProcessUtils.launchProcess("echo CPU=x86_64 > args.txt", dir.toFile());

        assertEquals("CPU=x86_64\n", Files.readString(dir.resolve("args.txt")));
    }

    @Test
    void failsOnNonZeroExitCode(@TempDir Path dir)
    {
        File workingDir = dir.toFile();

        // Output written before the exit does not matter; exit code 2 alone causes the
        // IOException.
        assertThrows(IOException.class, () -> ProcessUtils.launchProcess("echo building; exit 2", workingDir));
    }
}
