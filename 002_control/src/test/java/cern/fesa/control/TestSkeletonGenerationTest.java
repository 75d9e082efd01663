package cern.fesa.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test skeletons of a deploy unit: the command the plug-in runs (fesa-test-generator, on the PATH)
 * on the deploy unit of an instance; -f replaces existing tests.
 */
class TestSkeletonGenerationTest
{
    @TempDir
    File workspace;

    @Test
    void generatesTheTestsBesideTheDeployUnit() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Gen");
        String command = "fesa-test-generator " + deployUnit.getAbsolutePath();

        assertEquals(0, Runtime.getRuntime().exec(command).waitFor());
        assertTrue(new File(workspace, "Gen_DU/src/TestGen_DU/TestGen_DU.cpp").exists());
        assertEquals(1, Runtime.getRuntime().exec(command).waitFor());
        assertEquals(0, Runtime.getRuntime().exec(command + " -f").waitFor());
    }
}
