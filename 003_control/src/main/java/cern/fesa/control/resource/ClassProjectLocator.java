package cern.fesa.control.resource;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

/**
 * Finds a class design: in the workspace at "&lt;class&gt;/src/&lt;class&gt;.design", or released at
 * "&lt;class binary path&gt;&lt;class&gt;/&lt;version&gt;/src/&lt;class&gt;.design".
 */
public class ClassProjectLocator
{
    /**
     * @return the design of the workspace project of the class, or null when there is none at
     *         that version
     */
    public static FesaDocument getLocalClass(File workspace, String className, Version version) throws FesaException
    {
        return atVersion(designOf(new File(workspace, className), className), version);
    }

    /**
     * @return the released design of the class at the version, or null when it is not released
     */
    public static FesaDocument getReleasedClass(String className, Version version) throws FesaException
    {
        String binaryPath = ServiceLocator.getService(ReleaseManager.class).getClassBinaryPath();
        return atVersion(designOf(new File(binaryPath + className, version.toString()), className), version);
    }

    /**
     * @return the local design, else the released one, else the (absent) local design file
     */
    public static FesaDocument getClass(File workspace, String className, Version version) throws FesaException
    {
        FesaDocument design = getLocalClass(workspace, className, version);
        if (design == null)
        {
            design = getReleasedClass(className, version);
        }
        if (design == null)
        {
            design = designOf(new File(workspace, className), className);
        }
        return design;
    }

    private static FesaDocument designOf(File projectRoot, String className)
    {
        return new FesaDocument(new File(projectRoot, "src"), className + FesaDocument.DESIGN_CLASS_EXTENSION);
    }

    /**
     * @return the document when it exists at the version, else null
     */
    static FesaDocument atVersion(FesaDocument document, Version version) throws FesaException
    {
        if (document.exists() && document.read().getVersion().equals(version))
        {
            return document;
        }
        return null;
    }
}
