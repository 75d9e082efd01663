/*
 * Uploads a local HTML documentation file to the documentation location configured in the release
 * manager. retrieveHTMLFile works out the file from how the command was triggered, either from a
 * menu selection or from the active editor. execute turns that file into a canonical path, looks
 * up the ReleaseManager service and calls upload2Server with the path and the location. The upload
 * outcome is only logged, and execute always returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

/**
 * Startup Handler for FESA Release Manager: upload HTML doc file via WebDAV to a server
 * 
 */
public class UploadHandler extends BaseHandler
{
    /** Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UploadHandler.class.getName());

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        final File f = retrieveHTMLFile(event);
        String path = "";

        // A file that cannot be resolved ends the command quietly.
        if (f == null)
        {
            return null;
        }

        try
        {
            // The canonical form resolves relative parts and links before the path is handed to
            // the upload.
            path = f.getCanonicalPath();
        }
        catch (IOException e)
        {
            LOGGER.error(e.getMessage());
            return null;
        }

        LOGGER.trace("HTML file: {}", path);

        // The service is cast to LabReleaseManager below, so the registered implementation must be
        // of that type.
        ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

        // Upload target directory on the WebDAV server, from the settings.
        final String server = ((LabReleaseManager) releaseManager).getDocumentationLocation();

        // The boolean result only selects which info message is written.
        if (((LabReleaseManager)releaseManager).upload2Server(path, server, true))
            LOGGER.info("Upload of {} to {} successful.", path, server);
        else
            LOGGER.info("Upload of {} to {} NOT successful.", path, server);

        return null;
    }

    private File retrieveHTMLFile(ExecutionEvent event)
    {
        // Only SWT event triggers are handled; any other trigger yields null.
        Object trigger = event.getTrigger();
        if (trigger instanceof Event)
        {
            // coming from menu
            Event ev = (Event)trigger;
            if (ev.widget instanceof MenuItem)
            {
                // The cast assumes the active menu selection is structured.
                IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
                Iterator iterator = selection.toList().iterator();

                // return the first file in the selection
                while (iterator.hasNext())
                {
                    Object o = iterator.next();
                    // Non-file elements are skipped; if none is a file, the method falls through
                    // to null.
                    if (o instanceof IFile)
                    {
                        // The raw location gives the file-system location of the workspace
                        // resource, which is made absolute before conversion to a File.
                        return ((IFile) o).getRawLocation().makeAbsolute().toFile();
                    }
                }
            }
            else
            {
                // coming from editor
                IEditorPart editor = HandlerUtil.getActiveEditor(event);
                // Editor inputs other than a workspace file or a browser page return null.
                if (editor.getEditorInput() instanceof IFileEditorInput)
                {
                    IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();

                    return input.getFile().getRawLocation().makeAbsolute().toFile();
                }
                else if (editor.getEditorInput() instanceof WebBrowserEditorInput)
                {
                    WebBrowserEditorInput input = (WebBrowserEditorInput) editor.getEditorInput();

                    // The browser shows a file URL; its decoded path, without scheme or anchor, is
                    // the OS path.
                    IPath location = Path.fromOSString(URI.create(input.getURL().toExternalForm()).getPath());
                    // Example: the browser URL file:/tmp/doc%20x.html#node gives the path /tmp/doc
                    // x.html, with the anchor dropped and the space decoded.
                    return new File(location.toOSString());
                }
            }
        }

        return null;
    }

}
