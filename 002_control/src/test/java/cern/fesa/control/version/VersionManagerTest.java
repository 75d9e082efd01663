/*
 * Checks which framework versions VersionManager offers, newest first. The released versions come
 * from the framework root, with their minimum plugin version, warning and compatible CPUs. Folders
 * whose names are not versions are skipped. Unreleased versions are offered only to
 * administrators, marked hidden, and they do not change the latest version.
 */
package cern.fesa.control.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The framework versions of the framework stand-in, as VersionManager lists them.
 */
class VersionManagerTest
{
    /**
     * Uses the manager wired by the service locator, with its resource locator and credential
     * provider.
     */
    private final VersionManager versionManager = ServiceLocator.getService(VersionManager.class);

    @Test
    void listsTheReleasedVersionsNewestFirst() throws Exception
    {
        // The available versions are copied into a list for index access; their order shows newest
        // first.
        List<FwkVersion> versions = new ArrayList<>(versionManager.getAvailableFesaVersions());

        assertEquals("[7.4.0, 7.3.0]", versions.toString());
        assertEquals(new Version(1, 0, 0), versions.get(0).getMinPluginVersion());
        assertNull(versions.get(0).getWarningMessage());
        assertTrue(versions.get(1).getWarningMessage().contains("superseded"));
        assertEquals(Set.of("x86_64"), versions.get(1).getCompatibleCpus());
        assertEquals("7.4.0", versionManager.getLatestFesaVersion().toString());
    }

    @Test
    void listsTheVersionsAfterAFolderThatIsNoVersion(@TempDir File root)
    {
        // The folder named 7 is not a version, and the listing must still reach 7.3.0 instead of
        // stopping or failing.
        new File(root, "fesa/7").mkdirs();
        new File(root, "fesa/7.3.0").mkdirs();
        // A manager built by hand reads only this temporary root, while its credential provider
        // comes from the service locator.
        ResourceLocator resources = new ResourceLocator();
        resources.setFrameworkRoot(root.getPath());
        VersionManager manager = new VersionManager();
        manager.setResourceLocator(resources);
        manager.setCredentialProvider(ServiceLocator.getService(CredentialProvider.class));

        assertEquals("[7.3.0]", manager.getAvailableFesaVersions().toString());
    }

    @Test
    void showsUnreleasedVersionsToAdministratorsAsHidden()
    {
        AbstractCredentialProvider credentials = (AbstractCredentialProvider) ServiceLocator
            .getService(CredentialProvider.class);
        // The administrator list is changed on the shared credential provider. The finally block
        // empties it again so that other tests run without an administrator.
        credentials.setAdmins(new String[] { "tester" });
        try
        {
            FwkVersion newest = versionManager.getAvailableFesaVersions().first();

            // The unreleased 7.5.0-DEV sorts first but is hidden, and the latest version stays
            // 7.4.0.
            assertEquals("7.5.0-DEV", newest.toString());
            assertTrue(newest.isHidden());
            assertEquals("7.4.0", versionManager.getLatestFesaVersion().toString());
        }
        finally
        {
            credentials.setAdmins(new String[0]);
        }
    }
}
