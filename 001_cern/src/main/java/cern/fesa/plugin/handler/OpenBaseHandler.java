/*
 * Shares one execute flow among handlers that open files related to a FESA file, leaving
 * subclasses to supply the editor type, parameter key and the two lookups. Without a parameter,
 * files related to the first selected file are opened. With a parameter, an OpenParam is decoded
 * and the single file the subclass resolves from it is opened.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;

public abstract class OpenBaseHandler extends BaseHandler implements IHandler {
    /* Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenBaseHandler.class.getName());

    /**
     * Three names joined by File.separator in the order target, source, parent.
     */
    public static class OpenParam {
        public String targetName;
        public String sourceName;
        public String parentName;

        public OpenParam(String targetName, String sourceName, String parentName) {
            this.targetName = targetName;
            this.sourceName = sourceName;
            this.parentName = parentName;
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(targetName)).append(File.separator).append(sourceName).append(File.separator).append(parentName).toString();
        }

        /**
         * Splits at the first two separators, so the parent keeps any later ones. With '/',
         * "T/S/P/Q" gives target T, source S and parent "P/Q". A string with fewer than two
         * separators throws FesaException, which execute logs.
         */
        public static OpenParam fromString(final String value) throws FesaException {
            int targetSep = value.indexOf(File.separatorChar);
            if (targetSep == -1) {
                throw new FesaException("Invalid OpenParam: " + value);
            }
            int sourceSep = value.indexOf(File.separatorChar, targetSep + 1);
            if (sourceSep == -1) {
                throw new FesaException("Invalid OpenParam: " + value);
            }
            return new OpenParam(value.substring(0, targetSep), value.substring(targetSep + 1, sourceSep), value.substring(sourceSep + 1));
        }
    }

    /**
     * Editor type passed to PluginUtils.openInEditor for every file this handler opens.
     */
    protected abstract FileType getFileType();

    /**
     * Name of the command parameter holding an encoded OpenParam.
     */
    protected abstract String getEventKey();

    /**
     * Files to open for a selected file; null signals a failed lookup, and then nothing is opened.
     */
    protected abstract Set<IFile> getRelatedFiles(IFile mainFile);

    /**
     * Single file named by the parameter, or null to open nothing.
     */
    protected abstract IFile getRelatedFile(OpenParam openParam);

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        String launchString = (String) event.getParameters().get(getEventKey());
        if (launchString == null) {
            // Open directly
            List<IFile> files = retrieveFesaFiles(event);
            // An empty selection ends the command at once.
            if (files.size() == 0) {
                return null;
            }
            // Only the first selected file is used; any others are ignored.
            Set<IFile> relatedFiles = getRelatedFiles(files.get(0));
            // A null result falls through to the final return, so both paths end without opening
            // anything.
            if (relatedFiles != null) {
                for (IFile iFile : relatedFiles) {
                    PluginUtils.openInEditor(iFile, getFileType());
                }
                return null;
            }
        } else {
            try {
                OpenParam openParam = OpenParam.fromString(launchString);
                IFile file = getRelatedFile(openParam);
                if (file != null) {
                    PluginUtils.openInEditor(file, getFileType());
                }
            } catch (FesaException e) {
                LOGGER.error("Error getting related file", e);
            }
        }
        return null;
    }
}
