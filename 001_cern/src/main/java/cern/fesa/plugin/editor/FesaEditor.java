package cern.fesa.plugin.editor;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.job.ValidationJob;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.progress.IProgressConstants;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.provisional.extensions.ISourceEditingTextTools;
import org.eclipse.wst.xml.ui.internal.provisional.IDOMSourceEditingTextTools;

/**
 * XML source editor of a FESA document. Its outline offers the FESA node actions (plugin.xml gives
 * the FESA editors the FesaContentOutlineConfiguration), its selection holds the DOM nodes at the
 * cursor, and saving validates the file so that the status line shows its markers.
 */
@SuppressWarnings("restriction")
public abstract class FesaEditor extends StructuredTextEditor {

    /**
     * The entity of the document as it stands in the editor, unsaved changes included.
     * 
     * @return the entity over the editor's DOM document
     * @throws FesaException
     *             if the root element is of no FESA document
     */
    public FesaEntity getFesaEntity() throws FesaException {
        IDOMSourceEditingTextTools tools = (IDOMSourceEditingTextTools) getAdapter(ISourceEditingTextTools.class);
        return FesaEntityFactory.newFesaEntity(tools.getDOMDocument());
    }

    /**
     * Saves the document, then validates the saved file in a validation job.
     */
    @Override
    public void doSave(IProgressMonitor progressMonitor) {
        super.doSave(progressMonitor);
        // A document opened from outside the workspace has no file to put markers on.
        if (getEditorInput() instanceof IFileEditorInput) {
            ValidationJob validation = new ValidationJob(Collections.singletonList(((IFileEditorInput) getEditorInput()).getFile()));
            // The markers and the status line show the result; no error dialog on each save.
            validation.setSystem(true);
            validation.setProperty(IProgressConstants.NO_IMMEDIATE_ERROR_PROMPT_PROPERTY, Boolean.TRUE);
            validation.schedule();
        }
    }
}
