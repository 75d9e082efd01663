/*
 * Tests how Updater moves a class design to another framework version by running migration
 * scripts, forward and then back with a reverse run. The first test uses the wired Updater and
 * checks the document's version, a mark the 7.4.0 script leaves in the text, and the script's log.
 * The second test gives a hand-built Updater two migration steps whose second script does not
 * exist, and checks that the failure leaves the document as it was.
 */
package cern.fesa.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update of a document to another framework version and back, through the migration scripts of
 * the framework stand-in.
 */
class UpdaterTest
{
    /**
     * Text that the 7.4.0 migration leaves in the document; its absence after a run shows that the
     * run was reversed or undone.
     */
    private static final String MARK = "<!-- migrated to 7.4.0 -->";

    private static final Version NEXT = new Version(7, 4, 0);

    @TempDir
    File workspace;

    @Test
    void migratesADocumentToTheNextVersionAndBack() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Upd");
        Updater updater = ServiceLocator.getService(Updater.class);

        updater.update(design, NEXT);

        assertEquals(NEXT, design.read().getFesaVersion());
        assertTrue(Files.readString(design.toPath()).contains(MARK));

        // Going back to TestProjects.FESA_VERSION runs the 7.4.0 script again with --reverse, as
        // the log check below confirms.
        updater.update(design, TestProjects.FESA_VERSION);

        assertEquals(TestProjects.FESA_VERSION, design.read().getFesaVersion());
        assertFalse(Files.readString(design.toPath()).contains(MARK));
        // The script writes its log under the TestProjects state folder; the reverse run must have
        // logged the design's absolute path.
        String log = Files.readString(new File(TestProjects.stubsState(), "migrate-7.4.0.log").toPath());
        assertTrue(log.contains("--reverse " + design.getAbsolutePath()), log);
    }

    @Test
    void restoresTheDocumentWhenAMigrationFails() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Fail");
        // Built directly, so only the two migrators set here are used and no wiring applies.
        Updater updater = new Updater();
        updater.setMigrators(Set.of(migrator("7.4.0", "migrate-7.4.0.sh"), migrator("7.5.0", "missing.sh")));

        // Reaching 7.5.0 needs the 7.4.0 step and then the 7.5.0 step, whose script missing.sh
        // fails after the first step has already run.
        FesaException failure = assertThrows(FesaException.class, () -> updater.update(design, new Version(7, 5, 0)));

        assertTrue(failure.getMessage().startsWith("Could not complete migration"));
        // Both the version and the text are back to their start, so the completed 7.4.0 step was
        // undone as well.
        assertEquals(TestProjects.FESA_VERSION, design.read().getFesaVersion());
        assertFalse(Files.readString(design.toPath()).contains(MARK));
    }

    private static Migrator migrator(String fesaVersion, String script)
    {
        Migrator migrator = new Migrator();
        migrator.setFesaVersion(fesaVersion);
        migrator.setScript(script);
        return migrator;
    }
}
