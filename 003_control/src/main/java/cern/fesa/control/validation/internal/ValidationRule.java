package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 * A semantic check of a document entity, run by the validator after the schema step.
 */
public interface ValidationRule
{
    /** The errors of the entity; the project path's parent is the workspace. */
    List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

    /** Repairs the entity; true when it was modified. */
    boolean fix(File projectPath, FesaEntity entity);
}
