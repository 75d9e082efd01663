/*
 * Tests the functions that copy a design class's name and version into the class list of a deploy
 * unit document on disk. Each test writes a design and a deploy unit into a temporary workspace
 * and calls DeployUnitUtil. It then reads the deploy unit again and checks the class entries by
 * position.
 */
package cern.fesa.model.utils;

import static cern.fesa.model.TestDocuments.design;
import static cern.fesa.model.TestDocuments.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployUnitUtilTest
{
    /**
     * JUnit gives each test its own new directory, so files written by one test are not seen by
     * another.
     */
    @TempDir
    File workspace;

    private FesaDocument deployUnit(String classes) throws Exception
    {
        // Always written to D/src/D.deploy; the given class entries follow the information element
        // inside the root.
        return write(this.workspace, "D/src/D.deploy", "<deploy-unit><information><deploy-unit-name>D</deploy-unit-name>"
                + "</information>" + classes + "</deploy-unit>");
    }

    private static String entry(String name, int major, int minor, int tiny)
    {
        return "<class><class-name>" + name + "</class-name><class-major-version>" + major
                + "</class-major-version><class-minor-version>" + minor + "</class-minor-version>"
                + "<class-tiny-version>" + tiny + "</class-tiny-version></class>";
    }

    private static List<DesignClassHeader> classesOnDisk(FesaDocument deployUnit) throws Exception
    {
        // The cast assumes the file holds a deploy unit; the classes come back in document order.
        return ((DeployUnit) new FesaDocument(deployUnit).read()).getClasses();
    }

    @Test
    void injectWritesTheClassIntoTheDeployUnit() throws Exception
    {
        // A design named C at version 1.2.3, with no extra content.
        FesaDocument design = write(this.workspace, "C/src/C.design", design("C", "1.2.3", ""));
        FesaDocument deployUnit = deployUnit(entry("CLASS", 0, 0, 0));

        // The placeholder entry CLASS 0.0.0 is overwritten; only the first entry is checked
        // afterwards.
        DeployUnitUtil.injectClassInformationIntoDeployUnit(design, deployUnit);

        DesignClassHeader header = classesOnDisk(deployUnit).get(0);
        assertEquals("C", header.getName());
        assertEquals(new Version(1, 2, 3), header.getVersion());
    }

    @Test
    void updateChangesOnlyTheEntryOfThatClass() throws Exception
    {
        FesaDocument design = write(this.workspace, "C/src/C.design", design("C", "1.2.3", ""));
        // Two entries, A 1.0.0 first and C 0.0.1 second; only the second shares the design's name.
        FesaDocument deployUnit = deployUnit(entry("A", 1, 0, 0) + entry("C", 0, 0, 1));

        // True signals that an entry with the design's name was found and rewritten.
        assertTrue(DeployUnitUtil.updateClassInformationInDeployUnit(design, deployUnit));

        List<DesignClassHeader> classes = classesOnDisk(deployUnit);
        // A keeps 1.0.0 while C moves from 0.0.1 to 1.2.3, so only the matching entry changed.
        assertEquals(new Version(1, 0, 0), classes.get(0).getVersion());
        assertEquals(new Version(1, 2, 3), classes.get(1).getVersion());

        FesaDocument other = write(this.workspace, "B/src/B.design", design("B", "5.0.0", ""));
        // B has no entry in the deploy unit, so the update reports false.
        assertFalse(DeployUnitUtil.updateClassInformationInDeployUnit(other, deployUnit));
        // A null design also gives false rather than an exception.
        assertFalse(DeployUnitUtil.updateClassInformationInDeployUnit(null, deployUnit));
        // Neither failed call touched the file: C still reads 1.2.3.
        assertEquals(new Version(1, 2, 3), classesOnDisk(deployUnit).get(1).getVersion());
    }
}
