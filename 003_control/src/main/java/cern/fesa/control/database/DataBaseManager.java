package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Exports documents to the configuration database and extracts instantiations from it.
 */
public interface DataBaseManager
{
    /** Exports an instance or an instance subset; true when the export succeeded. */
    boolean export(FesaDocument fesaDocument) throws FesaException;

    /** Exports a class design or a deploy unit built for the CPU; true when the export succeeded. */
    boolean export(FesaDocument fesaDocument, String cpu) throws FesaException;

    /** Selects the database environment by name (PRO_GSI, SEMI_PRO_GSI, INT_GSI or DEV_GSI). */
    void setReleaseDatabase(String releaseDatabase);

    /** Writes the instantiation held in the database into the FEC folder and returns its document. */
    FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException;
}
