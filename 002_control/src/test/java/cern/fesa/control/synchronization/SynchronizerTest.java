package cern.fesa.control.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Code generation, subsets and mock instance through the synchronizer of the framework version.
 */
class SynchronizerTest
{
    @TempDir
    File workspace;

    private final Synchronizer synchronizer = SynchronizerFactory.getInstance()
            .getSynchronizer(TestProjects.FESA_VERSION);

    @Test
    void generatesTheMakefileAndTheInstanceSchemaOfEachFec() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Sync");
        new File(deployUnit.getParentFile(), "test/fec1").mkdirs();

        synchronizer.synchronize(deployUnit, false);

        File project = deployUnit.getProjectPath();
        ProcessUtils.launchProcess("make CPU=x86_64", project);
        assertTrue(new File(project, "build/x86_64/Sync_DU").exists());
        String schema = Files.readString(new File(project, "generated/xml/fec1-InstantiationSchemaFEC.xsd").toPath());
        assertTrue(schema.contains("fixed=\"Sync_DU\""), schema);
        assertTrue(schema.contains("<xs:element name=\"Sync\">"), schema);
    }

    @Test
    void generatesSubsetsAndAMockInstance() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Sub");
        assertNull(synchronizer.synchronizeSubsets(design));
        DesignClass designClass = (DesignClass) design.read();
        Document xml = designClass.getXmlDocument();
        Element subset = xml.createElement("subset");
        subset.setAttribute("name", "Lite");
        designClass.getSingleElement(xml.getDocumentElement(), "interface")
                .appendChild(xml.createElement("subset-interfaces")).appendChild(subset);
        design.write(designClass);

        List<FesaDocument> subsets = synchronizer.synchronizeSubsets(design);

        assertEquals(List.of(new File(workspace, "Sub/subset/Lite.subset")), subsets);
        assertEquals("Lite", subsets.get(0).read().getName());

        FesaDocument mock = synchronizer.synchronizeMockInstance(design);

        assertEquals(new File(workspace, "Sub/src/test/mock/DeviceData_Sub.instance"), mock);
        assertEquals("Sub_mock", ((InstantiationClass) mock.read()).getDeviceInstanceElements("Sub").get(0)
                .getAttribute("name"));
        assertFalse(Validator.containsError(new Validator().validate(mock, false)));
    }
}
