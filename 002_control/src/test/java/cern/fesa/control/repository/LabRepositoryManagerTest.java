/*
 * Tests how the RepositoryManager from the ServiceLocator shares class and deploy-unit projects
 * into Git, tags them and adds and deletes their files. The remotes folder is static and the
 * manager is fetched once in startTheServicesWithTheTemporaryRemotes, so every test uses one
 * manager and one remote base, while each test gets its own workspace and its own project name. A
 * test builds a project, adds Eclipse files and a build output with withEclipseFiles, runs the
 * share steps in shareAndConfigure, and then inspects the working copy and its bare remote
 * directly with JGit, mostly through assertShared.
 */
package cern.fesa.control.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.TestCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sharing projects into Git through the wiring: the remotes are bare repositories in a temporary
 * folder (setting git.remote.base), the credentials those of TestCredentialProvider.
 */
class LabRepositoryManagerTest
{
    /**
     * Static, so it is created once for the class and is shared by all tests; the project names
     * differ per test, so their remotes never collide.
     */
    @TempDir
    static File remotes;

    /**
     * A fresh folder per test, holding only that test's project.
     */
    @TempDir
    File workspace;

    /**
     * Some tests cast it to LabRepositoryManager, so they rely on the wiring handing out that
     * class.
     */
    private static RepositoryManager repositoryManager;

    @BeforeAll
    static void startTheServicesWithTheTemporaryRemotes()
    {
        System.setProperty("git.remote.base", "file://" + remotes.getAbsolutePath());
        repositoryManager = ServiceLocator.getService(RepositoryManager.class);
    }

    /**
     * Adds what Eclipse and a build put into a project: the project files and an output to ignore.
     */
    private static File withEclipseFiles(File project) throws IOException
    {
        // The share steps add .project and .cproject explicitly, so both must exist for
        // assertShared to find them in the commit.
        Files.writeString(new File(project, ".project").toPath(), "<projectDescription/>\n");
        Files.writeString(new File(project, ".cproject").toPath(), "<cproject/>\n");
        // bin/output plays a build output: assertShared requires it to be missing from the commit,
        // so the default ignore settings must cover it.
        new File(project, "bin").mkdir();
        Files.writeString(new File(project, "bin/output").toPath(), "binary\n");
        return project;
    }

    /**
     * The steps of the share handlers below the UI.
     */
    private static void shareAndConfigure(File project, ProjectType type) throws FesaException
    {
        // A project that is already a working copy skips sharing, so a second call only rewrites
        // the ignore settings and stages files.
        if (!repositoryManager.isProjectWorkingCopy(project, type))
        {
            repositoryManager.shareProject(project, type, false);
        }
        repositoryManager.configureIgnore(project, repositoryManager.getDefaultIgnoreSettings());
        // changelog.txt is not created by withEclipseFiles; the repeat-share test writes it first
        // and then expects it staged as added.
        repositoryManager.add(project, new File[] { new File(project, ".project"), new File(project, ".cproject"),
            new File(project, "changelog.txt") });
    }

    private static List<RevCommit> commits(Git git) throws Exception
    {
        List<RevCommit> commits = new ArrayList<RevCommit>();
        // The log starts at HEAD and lists the newest commit first, so index 0 is the latest
        // commit.
        git.log().call().forEach(commits::add);
        return commits;
    }

    /**
     * The walk is recursive, so the list holds each file path relative to the repository root,
     * such as "src/ShareClass.design", and no folder entries.
     */
    private static List<String> committedFiles(Repository repository, RevCommit commit) throws IOException
    {
        List<String> files = new ArrayList<String>();
        try (TreeWalk walk = new TreeWalk(repository))
        {
            walk.addTree(commit.getTree());
            walk.setRecursive(true);
            while (walk.next())
            {
                files.add(walk.getPathString());
            }
        }
        return files;
    }

    /**
     * Checks the single "Initial commit" with the named files, the remote holding it and the ignore
     * entries.
     */
    private static void assertShared(File project, ProjectType type, String remoteFolder, String... files)
        throws Exception
    {
        // For the project ShareClass and the folder fesa-classes this is
        // remotes/fesa-classes/ShareClass.git.
        File remote = new File(remotes, remoteFolder + "/" + project.getName() + ".git");
        try (Git git = Git.open(project); Git bare = Git.open(remote))
        {
            List<RevCommit> commits = commits(git);
            // Sharing must make exactly one commit; files added afterwards stay staged and are not
            // committed.
            assertEquals(1, commits.size());
            assertEquals("Initial commit", commits.get(0).getFullMessage());
            List<String> committed = committedFiles(git.getRepository(), commits.get(0));
            assertTrue(committed.containsAll(List.of(files)), committed.toString());
            assertFalse(committed.contains("bin/output"), committed.toString());
            // Makefile.specific is expected in the commit while Makefile is not, so the ignore
            // patterns must tell the two apart.
            assertFalse(committed.contains("Makefile"), committed.toString());
            assertEquals("file://" + remote.getAbsolutePath(),
                git.getRepository().getConfig().getString("remote", "origin", "url"));
            // The remote's branch of the same name must resolve to the local commit, which shows
            // that the share pushed it.
            assertEquals(commits.get(0), bare.getRepository().resolve(git.getRepository().getFullBranch()));
        }
        List<String> ignored = Files.readAllLines(new File(project, ".gitignore").toPath());
        // Each line of the default settings must be in .gitignore; extra lines are allowed.
        assertTrue(ignored.containsAll(List.of(repositoryManager.getDefaultIgnoreSettings().split("\n"))),
            ignored.toString());
        assertTrue(repositoryManager.isProjectWorkingCopy(project, type));
    }

    @Test
    void sharesAClassProjectIntoANewRemote() throws Exception
    {
        File project = withEclipseFiles(TestProjects.classProject(workspace, "ShareClass").getProjectPath());
        // Checked first so that the final working-copy check in assertShared shows a change made
        // by sharing.
        assertFalse(repositoryManager.isProjectWorkingCopy(project, ProjectType.CLASS_PROJECT));

        shareAndConfigure(project, ProjectType.CLASS_PROJECT);

        // Class projects land under fesa-classes; the deploy-unit test below expects
        // fesa-deploy-units.
        assertShared(project, ProjectType.CLASS_PROJECT, "fesa-classes", "src/ShareClass.design",
            "Makefile.specific", ".project", ".cproject", ".gitignore");
    }

    @Test
    void sharesADeployUnitProjectIntoANewRemote() throws Exception
    {
        File project = withEclipseFiles(TestProjects.deployUnitProject(workspace, "ShareUnit").getProjectPath());

        shareAndConfigure(project, ProjectType.DEPLOY_UNIT_PROJECT);

        assertShared(project, ProjectType.DEPLOY_UNIT_PROJECT, "fesa-deploy-units", "src/ShareUnit_DU.deploy",
            "Makefile.specific", ".project", ".cproject", ".gitignore");
    }

    @Test
    void sharingASharedProjectAgainOnlyConfiguresIgnoreAndAdds() throws Exception
    {
        File project = withEclipseFiles(TestProjects.classProject(workspace, "Again").getProjectPath());
        shareAndConfigure(project, ProjectType.CLASS_PROJECT);
        File gitIgnore = new File(project, ".gitignore");
        // Leaves only "bin" in .gitignore, so the check in assertShared shows that the second
        // configureIgnore put the default lines back.
        Files.writeString(gitIgnore.toPath(), "bin\n");
        // Now changelog.txt exists, so the second add stages it.
        Files.writeString(new File(project, "changelog.txt").toPath(), "1.0.0: first\n");

        shareAndConfigure(project, ProjectType.CLASS_PROJECT);

        assertShared(project, ProjectType.CLASS_PROJECT, "fesa-classes", "src/Again.design");
        try (Git git = Git.open(project))
        {
            // The second run makes no new commit: changelog.txt is only staged, and it shows among
            // the added files.
            assertEquals(1, commits(git).size());
            assertTrue(git.status().call().getAdded().contains("changelog.txt"));
        }
    }

    @Test
    void addsAndDeletesFilesOfSubfolders() throws Exception
    {
        File project = withEclipseFiles(TestProjects.classProject(workspace, "Sub").getProjectPath());
        shareAndConfigure(project, ProjectType.CLASS_PROJECT);
        Files.writeString(new File(project, "src/notes.txt").toPath(), "notes\n");

        // Paths in the status are relative to the project, with "/" between folders, e.g.
        // "src/notes.txt".
        repositoryManager.add(project, new File[] { new File(project, "src/notes.txt") });
        ((LabRepositoryManager) repositoryManager).delete(project, new File(project, "src/Sub.design"));

        try (Git git = Git.open(project))
        {
            Status status = git.status().call();
            assertTrue(status.getAdded().contains("src/notes.txt"), status.getAdded().toString());
            assertTrue(status.getRemoved().contains("src/Sub.design"), status.getRemoved().toString());
        }
    }

    @Test
    void createsATagAndFindsItForItsVersion() throws Exception
    {
        File project = withEclipseFiles(TestProjects.classProject(workspace, "Tagged").getProjectPath());
        shareAndConfigure(project, ProjectType.CLASS_PROJECT);

        repositoryManager.createTag(project, ProjectType.CLASS_PROJECT, "1.2.0");
        // Tag 11.3.0 contains the text "1.3.0", so the false result for version 1.3.0 below shows
        // the lookup matches whole tag names.
        repositoryManager.createTag(project, ProjectType.CLASS_PROJECT, "11.3.0");

        assertTrue(repositoryManager.doesTagExist(project, ProjectType.CLASS_PROJECT, new Version(1, 2, 0)));
        assertFalse(repositoryManager.doesTagExist(project, ProjectType.CLASS_PROJECT, new Version(1, 3, 0)));
        try (Git bare = Git.open(new File(remotes, "fesa-classes/Tagged.git")))
        {
            // The tag must also exist in the bare remote, so createTag pushes it.
            assertNotNull(bare.getRepository().exactRef("refs/tags/1.2.0"));
        }
    }

    @Test
    void aProjectIsNoWorkingCopyWithoutCredentials() throws Exception
    {
        File project = withEclipseFiles(TestProjects.classProject(workspace, "NoCredentials").getProjectPath());
        shareAndConfigure(project, ProjectType.CLASS_PROJECT);
        LabRepositoryManager labRepositoryManager = (LabRepositoryManager) repositoryManager;
        // Kept so the finally block can restore it; the manager is static and shared, so a
        // leftover provider without a password would affect later tests.
        CredentialProvider credentialProvider = labRepositoryManager.getCredentialProvider();
        // the provider has no password and the project's git configuration none either
        labRepositoryManager.setCredentialProvider(new TestCredentialProvider()
        {
            @Override
            public String getPassword()
            {
                return null;
            }
        });
        try
        {
            // With no password from the provider or the project's configuration, the same shared
            // project stops counting as a working copy.
            assertFalse(repositoryManager.isProjectWorkingCopy(project, ProjectType.CLASS_PROJECT));
        }
        finally
        {
            labRepositoryManager.setCredentialProvider(credentialProvider);
        }
    }
}
