/*
 * Runs one external migration script over a project document to move it to, or back from, a single
 * FESA version. The caller sets the script name and the version first. migrate then builds a
 * command line from the script's resolved path, an optional reverse flag and the document's
 * absolute path, and runs it in the project directory. Any launch failure becomes a FesaException
 * naming the direction.
 */
package cern.fesa.control.update;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.process.ProcessUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;

/**
 * Migrator to a specific fesa version
 * <p>
 * Runs the migration script given by {@link #script} on the project, optionally in reverse
 * direction.
 */
public class Migrator
{
    private static final ILogger LOGGER = LoggingManager.getLogger(Migrator.class.getName());
    private static final String REVERSE_OPT = "--reverse";

    private String fesaVersion;
    private String script;

    public void setFesaVersion(final String fesaVersion)
    {
        this.fesaVersion = fesaVersion;
    }

    public String getFesaVersion()
    {
        return fesaVersion;
    }

    public void setScript(final String script)
    {
        this.script = script;
    }

    public void migrate(final FesaDocument fesaDocument, final boolean reverse)
        throws FesaException
    {
        File projectDir = fesaDocument.getProjectPath();
        String command = buildCommand(fesaDocument, reverse);
        try
        {
            ProcessUtils.launchProcess(command, projectDir);
        }
        catch (Exception e)
        {
            // The message reads, for example, "Could not migrate P back from 3.0" when reversing
            // and "Could not migrate P to 3.0" otherwise.
            String direction = " to ";
            if (reverse)
            {
                direction = " back from ";
            }
            throw new FesaException("Could not migrate " + projectDir.getName() + direction
                + fesaVersion, e);
        }
    }

    private String buildCommand(final FesaDocument fesaDocument, final boolean reverse)
        throws FesaException
    {
        String command = ResourceLocator.getInstance().getMigrationResource(script).getAbsolutePath();
        if (reverse)
        {
            command += " " + REVERSE_OPT;
        }
        command += " " + fesaDocument.getAbsolutePath();
        return command;
    }
}
