/*
 * Exercises FesaDocument as a file-backed cache of parsed entities. The tests check that read
 * parses the file, hands out copies, re-parses only after the file's time has changed, and fails
 * on bad or missing files. They also check that write stores an entity, that the project folder
 * and type follow from the document's path, and that synchronization is judged against the
 * project's Makefile time.
 */
package cern.fesa.model.document;

import static cern.fesa.model.TestDocuments.design;
import static cern.fesa.model.TestDocuments.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FesaDocumentTest
{
    /**
     * A fixed modification time in milliseconds, earlier than that of any file the tests write.
     */
    private static final long LONG_AGO = 1_000_000_000_000L;

    @TempDir
    File workspace;

    @Test
    void readParsesOnlyWhenTheFileChangedAndHandsOutCopies() throws Exception
    {
        FesaDocument document = write(this.workspace, "C/src/C.design", design("C", "1.0.0", ""));

        DesignClass first = (DesignClass) document.read();
        assertEquals("C", first.getName());
        // Editing the returned entity must not change what the next read gives, so read has to
        // hand out a copy rather than the cached object.
        first.setVersion(new Version(9, 9, 9));
        assertEquals(new Version(1, 0, 0), document.read().getVersion(), "edits of a read entity stay out of the cache");

        // An older modification time than the last read keeps the cached parse.
        Files.writeString(document.toPath(), "not xml");
        document.setLastModified(LONG_AGO);
        assertEquals("C", document.read().getName());

        // Dropping the cache forces the next read to parse the "not xml" text, which fails with
        // FesaXmlException.
        document.invalidateCache();
        assertThrows(FesaXmlException.class, document::read);

        // Built through the String path constructor over a file that was never written, so read
        // fails with FesaException.
        FesaDocument missing = new FesaDocument(new File(this.workspace, "D/src/D.deploy").getPath());
        assertThrows(FesaException.class, missing::read);
    }

    @Test
    void writeSavesTheEntityAndKeepsItsCopyCached() throws Exception
    {
        FesaDocument document = write(this.workspace, "C/src/C.design", design("C", "1.0.0", ""));
        DesignClass entity = (DesignClass) document.read();

        entity.setVersion(new Version(2, 1, 0));
        document.write(entity);
        // Changing the entity after write must not reach the cache: the following read still gives
        // 2.1.0.
        entity.setVersion(new Version(3, 0, 0));

        assertEquals(new Version(2, 1, 0), document.read().getVersion());
        assertEquals(new Version(2, 1, 0), new FesaDocument(document).read().getVersion());
    }

    @Test
    void projectIsTwoFoldersUpAndFourForInstances() throws Exception
    {
        File project = new File(this.workspace, "D");
        FesaDocument deployUnit = new FesaDocument(project, "src/D.deploy");
        FesaDocument instance = new FesaDocument(project, "src/test/fec1/DeviceData_D.instance");

        assertEquals(project, deployUnit.getProjectPath());
        assertEquals(project, instance.getProjectPath());
        assertEquals(ProjectType.DEPLOY_UNIT_PROJECT, deployUnit.getProjectType());
        assertEquals("D", deployUnit.getProjectName());
        // The same project folder gives CLASS_PROJECT for a .design file but DEPLOY_UNIT_PROJECT
        // for a .deploy file, so the type follows the document, not the folder.
        assertEquals(ProjectType.CLASS_PROJECT, new FesaDocument(project, "src/C.design").getProjectType());
        // For an instance file getProjectPath still resolves, but getProjectType throws a
        // RuntimeException.
        assertThrows(RuntimeException.class, instance::getProjectType);
    }

    @Test
    void synchronizedOnlyWithAMakefileMoreThanFiveSecondsNewer() throws Exception
    {
        FesaDocument document = write(this.workspace, "C/src/C.design", design("C", "1.0.0", ""));
        document.setLastModified(LONG_AGO);
        // There is no Makefile yet, so the document counts as unsynchronized.
        assertFalse(document.isSynchronized());

        File makefile = new File(this.workspace, "C/Makefile");
        Files.writeString(makefile.toPath(), "all:\n");
        // A Makefile exactly 5000 ms newer is not enough; at 6000 ms it passes, so the gap must be
        // strictly more than five seconds.
        makefile.setLastModified(LONG_AGO + 5000);
        assertFalse(document.isSynchronized());

        makefile.setLastModified(LONG_AGO + 6000);
        assertTrue(document.isSynchronized());
    }
}
