/*
 * Tests the static LabConditionUtils calls that write a class's condition XML, load it into the
 * condition database, check it there and generate the condition header. Before each test the
 * database files are removed, so each test starts with no stored conditions. The boolean results
 * carry the behaviour: true when an action took place and false when the file or record already
 * exists, or when it cannot be written.
 */
package cern.fesa.control.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Condition XML, its upload into the condition database and the condition header, with the
 * conditions-loader and header script stand-ins (their database starts empty).
 */
class LabConditionUtilsTest
{
    @TempDir
    File workspace;

    @BeforeEach
    void emptyConditionDatabase()
    {
        // The services set the header script from the settings.
        ResourceLocator.getInstance();
        // Each file in the conditions folder of the TestProjects state is taken as one stored
        // facility; deleting them all empties the database.
        File[] facilities = new File(TestProjects.stubsState(), "conditions").listFiles();
        // listFiles returns null when the folder does not exist yet, and the null check in the
        // loop condition then skips the loop.
        for (int i = 0; facilities != null && i < facilities.length; i++)
        {
            facilities[i].delete();
        }
    }

    @Test
    void createsTheConditionXmlThenLoadsItAndGeneratesTheHeader() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Cond");

        // Written into the project's src folder as <class>.xml, with the class name as
        // facilityName.
        assertTrue(LabConditionUtils.generateConditionXML(design));
        File xml = new File(workspace, "Cond/src/Cond.xml");
        assertTrue(Files.readString(xml.toPath()).contains("<facilityName>Cond</facilityName>"));
        // A second call finds the XML already there and returns false.
        assertFalse(LabConditionUtils.generateConditionXML(design));
        // The XML exists only on disk so far, so the database check fails.
        assertFalse(LabConditionUtils.checkConditionsForClassInDatabase(design));

        assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
        assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design));
        // Inserting again is refused once the class is stored, while updating the stored record
        // succeeds.
        assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
        assertTrue(LabConditionUtils.updateConditionXMLinDatabase(design));
        assertTrue(LabConditionUtils.generateConditionHeader(design));
        // The header goes to src/<class>/Common/cond.h.
        assertTrue(Files.readString(new File(workspace, "Cond/src/Cond/Common/cond.h").toPath())
                .contains("#define COND_OUT_OF_RANGE"));

        // With the file deleted, generation succeeds again and checkConditionXML accepts the
        // written result.
        xml.delete();
        assertTrue(LabConditionUtils.generateConditionXML(design));
        assertTrue(LabConditionUtils.checkConditionXML(design));
    }

    @Test
    void findsClassNamesWithDigitsAndTellsWhenNoConditionXmlIsWritten() throws Exception
    {
        // A class name holding an underscore and a digit must still be found.
        FesaDocument design = TestProjects.classProject(workspace, "Cond_2");
        // The class in a project without src folder, where no condition XML can be written
        File elsewhere = new File(workspace, "Elsewhere/doc/Cond_2.design");
        elsewhere.getParentFile().mkdirs();
        Files.copy(design.toPath(), elsewhere.toPath());
        // The copy has no src folder next to doc, so no XML can be written and the call returns
        // false.
        assertFalse(LabConditionUtils.generateConditionXML(new FesaDocument(elsewhere)));

        assertTrue(LabConditionUtils.generateConditionXML(design));
        assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
        assertTrue(LabConditionUtils.checkConditionsForClassInDatabase(design));
        // Held in the database now, but the download cannot write it either
        assertFalse(LabConditionUtils.generateConditionXML(new FesaDocument(elsewhere)));
    }
}
