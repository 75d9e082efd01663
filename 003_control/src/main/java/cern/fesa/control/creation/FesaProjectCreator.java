package cern.fesa.control.creation;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.utils.DeployUnitUtil;
import cern.fesa.model.version.Version;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;

/**
 * Creates class and deploy-unit projects on disk: the folder &lt;workspace&gt;/&lt;name&gt; with the
 * project's document in its src folder. The workspace project (nature, build settings, sharing) is
 * set up afterwards by the plug-in.
 */
public class FesaProjectCreator
{
    private static final ILogger LOGGER = LoggingManager.getLogger(FesaProjectCreator.class.getName());

    /**
     * Why a project name cannot be used.
     */
    public enum ProjectNameError
    {
        NAME_EMPTY, NAME_TOO_LONG, NAME_FORMAT_ERROR
    }

    private static final String NAME_FORMAT = "[A-Z][A-Za-z0-9_]*";

    private static final int NAME_MAX_LENGTH = 32;

    private static final String SOURCE_FOLDER = "src";

    /** The deploy-unit template of a framework version, among its model resources. */
    private static final String DEPLOY_UNIT_TEMPLATE = "templates/DeployUnitTemplate.deploy";

    /**
     * Creates the class project from a copy of the template design, named after the class and set
     * to the framework version and its schema.
     * 
     * @return the class design, &lt;workspace&gt;/&lt;className&gt;/src/&lt;className&gt;.design
     */
    public static FesaDocument createClassProject(String className, Version fesaVersion, File workspace,
            FesaDocument designClassTemplate) throws FesaException
    {
        LOGGER.info("Create class project {} from template {}", className, designClassTemplate.getName());
        FesaEntity design = designClassTemplate.read();
        design.setName(className);
        return createProject(className, FesaDocument.DESIGN_CLASS_EXTENSION, design, fesaVersion, workspace,
                ResourceLocator.getInstance().getDesignClassSchema(fesaVersion));
    }

    /**
     * Creates the deploy-unit project from the framework version's deploy-unit template, holding the
     * class. The class information is taken from the class design in its project,
     * &lt;workspace&gt;/&lt;class&gt;/src/&lt;class&gt;.design.
     * 
     * @return the deploy unit, &lt;workspace&gt;/&lt;deployUnitName&gt;/src/&lt;deployUnitName&gt;.deploy
     */
    public static FesaDocument createDeployUnitProject(String deployUnitName, Version fesaVersion, File workspace,
            DesignClass designClass) throws FesaException
    {
        LOGGER.info("Create deploy-unit project {} for class {}", deployUnitName, designClass.getName());
        ResourceLocator resourceLocator = ResourceLocator.getInstance();
        File template = resourceLocator.getModelResource(DEPLOY_UNIT_TEMPLATE, fesaVersion, ResourceType.XML);
        FesaEntity deployUnit = new FesaDocument(template).read();
        deployUnit.setName(deployUnitName);
        FesaDocument deployUnitFile = createProject(deployUnitName, FesaDocument.DEPLOY_UNIT_EXTENSION, deployUnit,
                fesaVersion, workspace, resourceLocator.getDeployUnitSchema(fesaVersion));

        String className = designClass.getName();
        FesaDocument classFile = new FesaDocument(workspace, className + File.separator + SOURCE_FOLDER
                + File.separator + className + FesaDocument.DESIGN_CLASS_EXTENSION);
        DeployUnitUtil.injectClassInformationIntoDeployUnit(classFile, deployUnitFile);
        // The injection rewrote the file behind the document's back.
        deployUnitFile.invalidateCache();
        return deployUnitFile;
    }

    /**
     * Class and deploy-unit names follow the same rules: at most NAME_MAX_LENGTH characters, an
     * upper-case letter followed by letters, digits and '_'.
     * 
     * @return the first rule the name breaks, or null when it is valid
     */
    public static ProjectNameError validateProjectName(String name, ProjectType type)
    {
        if (name.isEmpty())
        {
            return ProjectNameError.NAME_EMPTY;
        }
        if (name.length() > NAME_MAX_LENGTH)
        {
            return ProjectNameError.NAME_TOO_LONG;
        }
        if (!name.matches(NAME_FORMAT))
        {
            return ProjectNameError.NAME_FORMAT_ERROR;
        }
        return null;
    }

    /**
     * Writes the entity, set to the framework version and schema, as src/&lt;name&gt;&lt;extension&gt;
     * of the new project folder.
     */
    private static FesaDocument createProject(String name, String extension, FesaEntity entity, Version fesaVersion,
            File workspace, File schema) throws FesaException
    {
        File sourceFolder = new File(workspace, name + File.separator + SOURCE_FOLDER);
        sourceFolder.mkdirs();
        entity.setFesaVersion(fesaVersion);
        entity.setSchema(schema);
        FesaDocument document = new FesaDocument(sourceFolder, name + extension);
        document.write(entity);
        return document;
    }
}
