package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Prepares and launches the navigator program on an instance document.
 */
public interface NavigatorManager
{
    /** Writes the navigator configuration of the instance and returns it. */
    File prepare(FesaDocument instanceDocument) throws FesaException;

    void launch(FesaDocument instanceDocument) throws FesaException;
}
