package cern.fesa.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the projects the control tests run on, in a workspace folder, for framework version 7.3.0
 * of the stand-in: a class from the framework's template and its deploy unit &lt;class&gt;_DU, as the
 * new-project wizards do; or small documents written from XML, named after the project they are in:
 * designs at "&lt;class&gt;/src/&lt;class&gt;.design", deploy units at "&lt;unit&gt;/src/&lt;unit&gt;.deploy" and
 * instances at "&lt;unit&gt;/src/test/&lt;fec&gt;/&lt;fec&gt;.instance" beside the FEC's generated instance
 * schema, naming the framework's schemas through the wiring's ResourceLocator.
 */
public final class TestProjects
{
    public static final Version FESA_VERSION = new Version(7, 3, 0);

    /**
     * The lab's operational properties and custom types, which a design needs to pass the lab rules.
     */
    private static final String GSI_PROPERTIES = "<GSI-Version-Property name='Version'/><GSI-Reset-Property name='Reset'/>"
            + "<GSI-Init-Property name='Init'/><GSI-Status-Property name='Status'/>"
            + "<GSI-ModuleStatus-Property name='ModuleStatus'/><GSI-Power-Property name='Power'/>"
            + "<GSI-DeviceDescription-Property name='DeviceDescription'/>";

    private static final String GSI_CUSTOM_TYPES = "<custom-types>"
            + "<enum name='DEVICE_CONTROL'><item symbol='REMOTE' value='0'/><item symbol='LOCAL' value='1'/></enum>"
            + "<enum name='DEVICE_POWER'><item symbol='ON' value='0'/><item symbol='OFF' value='1'/></enum>"
            + "<enum name='DEVICE_POWER_STATE'><item symbol='UNKNOWN' value='0'/><item symbol='ON' value='1'/>"
            + "<item symbol='OFF' value='2'/><item symbol='STANDBY' value='3'/><item symbol='POWER_DOWN' value='4'/>"
            + "<item symbol='POWER_UP' value='5'/></enum></custom-types>";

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

    public static FesaDocument write(File workspace, String path, String xml) throws IOException
    {
        File file = new File(workspace, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), xml);
        return new FesaDocument(file);
    }

    /**
     * Writes the design of class name, version 1.0.0, whose interface holds the lab's properties
     * and the given ones, followed by the given sections and the lab's custom types.
     */
    public static FesaDocument operationalDesign(File workspace, String name, String properties, String sections)
            throws IOException
    {
        return design(workspace, name, "<interface>" + GSI_PROPERTIES + properties + "</interface>" + sections
                + GSI_CUSTOM_TYPES);
    }

    public static FesaDocument design(File workspace, String name, String body) throws IOException
    {
        return write(workspace, name + "/src/" + name + ".design", designXml(name, schemaAttribute(
                ResourceLocator.getInstance().getDesignClassSchema(FESA_VERSION)), body));
    }

    /**
     * @param schema the schema attributes of the root, "" for none
     */
    public static String designXml(String name, String schema, String body)
    {
        return "<equipment-model" + schema + "><information><class-name>" + name + "</class-name>"
                + "<class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version><fesa-version>" + FESA_VERSION + "</fesa-version>"
                + "</information>" + body + "</equipment-model>";
    }

    /**
     * A class entry of a deploy unit or a relationship of a design: the header of class name 1.0.0.
     */
    public static String classHeader(String tag, String name)
    {
        return "<" + tag + "><class-name>" + name + "</class-name><class-major-version>1</class-major-version>"
                + "<class-minor-version>0</class-minor-version><class-tiny-version>0</class-tiny-version></" + tag + ">";
    }

    public static FesaDocument deployUnit(File workspace, String name, String body) throws IOException
    {
        return write(workspace, name + "/src/" + name + ".deploy", deployUnitXml(name, schemaAttribute(
                ResourceLocator.getInstance().getDeployUnitSchema(FESA_VERSION)), body));
    }

    public static String deployUnitXml(String name, String schema, String body)
    {
        return "<deploy-unit" + schema + "><information>" + deployUnitHeader(name) + "</information>" + body
                + "</deploy-unit>";
    }

    /**
     * Writes the instance of the FEC, with the instance schema of the framework copied as the
     * FEC's generated schema.
     */
    public static FesaDocument instance(File workspace, String deployUnit, String fec, String classes) throws Exception
    {
        File schema = new File(workspace, deployUnit + "/generated/xml/" + fec + "-InstantiationSchemaFEC.xsd");
        schema.getParentFile().mkdirs();
        Files.copy(ResourceLocator.getInstance().getModelResource("instantiation/instantiation-gsi.xsd", FESA_VERSION,
                ResourceType.XML).toPath(), schema.toPath());
        return write(workspace, deployUnit + "/src/test/" + fec + "/" + fec + ".instance",
                instanceXml(deployUnit, schemaAttribute(schema), classes));
    }

    public static String instanceXml(String deployUnit, String schema, String classes)
    {
        return "<instantiation-unit" + schema + "><information>" + deployUnitHeader(deployUnit) + "</information>"
                + "<classes>" + classes + "</classes></instantiation-unit>";
    }

    private static String deployUnitHeader(String name)
    {
        return "<deploy-unit-name>" + name + "</deploy-unit-name><deploy-unit-major-version>1</deploy-unit-major-version>"
                + "<deploy-unit-minor-version>0</deploy-unit-minor-version>"
                + "<deploy-unit-tiny-version>0</deploy-unit-tiny-version><fesa-version>" + FESA_VERSION
                + "</fesa-version>";
    }

    private static String schemaAttribute(File schema)
    {
        return " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
                + schema.getAbsolutePath() + "'";
    }

    /**
     * Fails unless each expected text is part of one of the messages.
     */
    public static void assertReported(List<FesaDocumentError> errors, String... expected)
    {
        List<String> messages = messages(errors);
        for (String text : expected)
        {
            assertTrue(messages.stream().anyMatch(m -> m.contains(text)), "'" + text + "' not in " + messages);
        }
    }

    /**
     * @return the messages of the errors, prefixed by their level, e.g. "WARNING: ..."
     */
    public static List<String> messages(List<FesaDocumentError> errors)
    {
        List<String> messages = new ArrayList<>();
        for (FesaDocumentError error : errors)
        {
            messages.add(error.getLevel() + ": " + error.getMessage());
        }
        return messages;
    }
}
