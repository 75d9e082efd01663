/*
 * Stores the condition XML of the design class in the active editor's project in the condition
 * database. execute resolves the editor's file and project, then fetches the entity and document
 * through PluginUtils. When the entity is a design class and LabConditionUtils accepts the
 * document, it tries an insert and falls back to an update. Exceptions from these calls are
 * caught, and only their message is logged.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.handler.BaseHandler;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Inserts the condition xml of the design class opened in the active editor into the condition database, or
 * updates it there if the insert fails.
 * 
 */
public class UploadConditionsHandler extends BaseHandler
{
    /** Logger */
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(UploadConditionsHandler.class.getName());

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IFile xmlfile = getIFileFromEditor(event);
        String fileName = xmlfile.getFullPath().toOSString();
        IProject project = xmlfile.getProject();
        FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);

        // Non-design entities, and a null entity, skip the upload entirely.
        if (entity instanceof DesignClass)
        {
            // get the loaded document
            FesaDocument d = PluginUtils.getFesaDocumentFromProject(project);
            try
            {
                // A document that fails the check is skipped without any log entry.
                if (LabConditionUtils.checkConditionXML(d))
                {
                    LOGGER.info("Inserting condition xml file for {} into database.", fileName);
                    // A false result from the insert triggers an update of the same document
                    // instead.
                    if (!LabConditionUtils.insertConditionXMLintoDatabase(d))
                    {
                        LOGGER.info("Updating condition xml file for {} in database.", fileName);
                        LabConditionUtils.updateConditionXMLinDatabase(d);
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns the workspace file behind the active editor; the unchecked cast needs a file-based
     * editor input.
     */
    private IFile getIFileFromEditor(ExecutionEvent event)
    {
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();

        return input.getFile();
    }

}
