package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Map;

/**
 * Creates FEC folders and instance documents of a deploy unit.
 */
public interface InstantiationManager
{
    /** Creates (or reuses) the folder of the FEC in the deploy-unit project and returns it. */
    File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException;

    FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName,
            FesaDocument baseInstance) throws FesaException;

    void promoteInstance(FesaDocument instanceFile) throws FesaException;

    /** The configuration choices offered per FEC, by name. */
    Map<String, String[]> getFecConfigs();
}
