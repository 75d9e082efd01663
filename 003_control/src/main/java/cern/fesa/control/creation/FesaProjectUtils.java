package cern.fesa.control.creation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.Set;

/**
 * Locates the parts of a project on disk.
 */
public class FesaProjectUtils
{
    /** The folder of a deploy unit's FECs, beside the deploy-unit document. */
    private static final String FECS_FOLDER = "test";

    /**
     * @return the FEC folders of the deploy unit, src/test/&lt;fec&gt;; empty when it has none
     */
    public static Set<File> getFecFolders(FesaDocument deployUnitDocument)
    {
        return FileUtils.listDirectories(new File(deployUnitDocument.getParentFile(), FECS_FOLDER));
    }
}
