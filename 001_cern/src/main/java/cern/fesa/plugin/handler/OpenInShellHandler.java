/*
 * For each selected instantiation file, gets the FEC name and asks the OpenInShellHandlerExtension
 * for a command, which is then started as a separate process. Files that are not instantiation
 * documents are skipped.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.OpenInShellHandlerExtension;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * This Eclipse handler runs the open-in-shell command supplied by the extension for the FEC of each selected instance
 * file.
 */
public class OpenInShellHandler extends BaseHandler {
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(OpenInShellHandler.class.getName());
    /**
     * The extension is looked up once, when the class is loaded, and shared by every handler
     * object.
     */
    private static final OpenInShellHandlerExtension EXTENSION = ServiceLocator.getService(OpenInShellHandlerExtension.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        String[] command = null;
        for (IFile f : fesaFiles) {
            FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
            if (fesaDocument.isInstantiationClass()) {
                try {
                    String fec = PluginUtils.getFecName(f);
                    // The command is an argument array built from the FEC name and the file.
                    command = EXTENSION.getOpenInShellCommand(fec, f);
                    if (command != null) {
                        // Starts the process and returns at once, without waiting for it to
                        // finish.
                        Runtime.getRuntime().exec(command);
                    } else {
                        LOGGER.info("Open directory in shell is not implemented");
                        // A null command ends the whole command, so the remaining selected files
                        // are not processed.
                        return null;
                    }
                } catch (Exception e) {
                    // A failure for one file is logged, and the loop goes on with the next file.
                    LOGGER.error("Unable to open directory in shell", e);
                }
            }
        }
        return null;
    }
}
