package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.util.List;

/**
 * Generates a project's code and XML for the framework version of its document. One implementation
 * per framework version, loaded by SynchronizerFactory.
 */
public interface Synchronizer
{
    void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException;

    void synchronize(FesaDocument fesaDocument) throws FesaException;

    /** Generates the subset documents of the document; null when it defines no subset. */
    List<FesaDocument> synchronizeSubsets(FesaDocument fesaDocument) throws FesaException;

    /** Generates a mock instance of the document; null when none was created. */
    FesaDocument synchronizeMockInstance(FesaDocument fesaDocument) throws FesaException;

    /** Forgets whatever was cached. */
    void clear();
}
