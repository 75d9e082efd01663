package cern.fesa.control;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;

/**
 * Creates the projects the control jobs run on, as the new-project wizards do: a class from the
 * framework stand-in's template and its deploy unit &lt;class&gt;_DU.
 */
public final class TestProjects
{
    public static final Version FESA_VERSION = new Version(7, 3, 0);

    private TestProjects()
    {
    }

    public static FesaDocument classProject(File workspace, String className) throws FesaException
    {
        File template = ResourceLocator.getInstance().getModelResource("templates/design/GSIClass.design",
                FESA_VERSION, ResourceType.XML);
        return FesaProjectCreator.createClassProject(className, FESA_VERSION, workspace, new FesaDocument(template));
    }

    /**
     * @return the deploy unit of a new class
     */
    public static FesaDocument deployUnitProject(File workspace, String className) throws FesaException
    {
        DesignClass designClass = (DesignClass) classProject(workspace, className).read();
        return FesaProjectCreator.createDeployUnitProject(className + "_DU", FESA_VERSION, workspace, designClass);
    }

    /**
     * @return the folder where the program stand-ins of stubs/bin keep their state and logs
     */
    public static File stubsState()
    {
        return new File(System.getenv("FESA_STUBS_STATE"));
    }
}
