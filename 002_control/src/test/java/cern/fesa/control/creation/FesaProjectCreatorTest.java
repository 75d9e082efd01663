/*
 * Checks project creation end to end in a temporary workspace. TestProjects.classProject builds a
 * class project, and its design is read back to check name, framework version and schema.
 * FesaProjectCreator.createDeployUnitProject then builds a deploy unit around that class, and both
 * documents must pass the Validator. A second test feeds validateProjectName one deploy-unit name
 * per rule and expects the matching ProjectNameError, or null for an accepted name.
 */
package cern.fesa.control.creation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import cern.fesa.control.TestProjects;
import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.type.ProjectType;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * New class project (with its deploy unit) from a template, and a deploy unit for a class.
 */
class FesaProjectCreatorTest
{
    @TempDir
    File workspace;

    @Test
    void createsAClassProjectFromTheTemplateAndADeployUnitHoldingTheClass() throws Exception
    {
        FesaDocument classFile = TestProjects.classProject(workspace, "MyClass");

        assertEquals(new File(workspace, "MyClass/src/MyClass.design"), classFile);
        DesignClass designClass = (DesignClass) classFile.read();
        assertEquals("MyClass", designClass.getName());
        assertEquals(TestProjects.FESA_VERSION, designClass.getFesaVersion());
        // The schema must be the one ResourceLocator gives for the same framework version, so a
        // design written with another version's schema fails here.
        assertEquals(ResourceLocator.getInstance().getDesignClassSchema(TestProjects.FESA_VERSION),
                designClass.getSchema());

        // The deploy unit is built from the DesignClass just read, so its class header takes that
        // class's name and version, which the check below compares.
        FesaDocument deployUnitFile = FesaProjectCreator.createDeployUnitProject("MyClass_DU",
                TestProjects.FESA_VERSION, workspace, designClass);

        assertEquals(new File(workspace, "MyClass_DU/src/MyClass_DU.deploy"), deployUnitFile);
        DeployUnit deployUnit = (DeployUnit) deployUnitFile.read();
        assertEquals("MyClass_DU", deployUnit.getName());
        assertEquals(designClass.getVersion(), deployUnit.getClassHeader("MyClass").getVersion());
        Validator validator = new Validator();
        // Both documents must validate without errors straight after creation, with nothing edited
        // in between.
        assertFalse(Validator.containsError(validator.validate(classFile, false)));
        assertFalse(Validator.containsError(validator.validate(deployUnitFile, false)));
    }

    @Test
    void validatesProjectNames()
    {
        ProjectType type = ProjectType.DEPLOY_UNIT_PROJECT;
        assertEquals(ProjectNameError.NAME_EMPTY, FesaProjectCreator.validateProjectName("", type));
        // 33 characters is rejected as too long, so the length limit lies at or below 32.
        assertEquals(ProjectNameError.NAME_TOO_LONG, FesaProjectCreator.validateProjectName("A".repeat(33), type));
        // "myUnit" and "My-Unit" are neither empty nor too long yet fail on format, while
        // "My_Unit2" returns null, so the format rule accepts that capitalised, underscored form
        // with a digit.
        assertEquals(ProjectNameError.NAME_FORMAT_ERROR, FesaProjectCreator.validateProjectName("myUnit", type));
        assertEquals(ProjectNameError.NAME_FORMAT_ERROR, FesaProjectCreator.validateProjectName("My-Unit", type));
        assertNull(FesaProjectCreator.validateProjectName("My_Unit2", type));
    }
}
