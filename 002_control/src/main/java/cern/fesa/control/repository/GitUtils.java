package cern.fesa.control.repository;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.UserConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

/**
 * Git operations on a project, over JGit. The project root is the working tree, its repository is
 * the ".git" folder in it and its remote is "origin".
 */
public class GitUtils
{
    private static final ILogger LOGGER = LoggingManager.getLogger(GitUtils.class.getName());

    /** Name of the project's remote. */
    private static final String REMOTE = Constants.DEFAULT_REMOTE_NAME;

    /** Key of the password in the user section of the git configuration. */
    private static final String CONFIG_KEY_PASSWORD = "password";

    /** A step run on the project's repository. */
    private interface GitAction<T>
    {
        T run(Git git) throws Exception;
    }

    /**
     * Runs the step on the project's repository; any failure becomes a FesaException starting with
     * the given text.
     */
    private static <T> T withGit(File projectRoot, String failure, GitAction<T> action) throws FesaException
    {
        try (Git git = Git.open(projectRoot))
        {
            return action.run(git);
        }
        catch (FesaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new FesaException(failure + " in " + projectRoot.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return a value of the user section of the project's git configuration, which falls back to
     *         the global one; empty when unset
     */
    private static String getUserConfigValue(File projectRoot, String key) throws FesaException
    {
        // The builder does not require the repository to exist, so the global value is found too.
        try (Repository repository = new FileRepositoryBuilder().setWorkTree(projectRoot).build())
        {
            String value = repository.getConfig().getString(ConfigConstants.CONFIG_USER_SECTION, null, key);
            return value == null ? "" : value;
        }
        catch (IOException e)
        {
            throw new FesaException("Could not read the git configuration of " + projectRoot.getName(), e);
        }
    }

    /**
     * @return the credentials of the project's git configuration
     */
    private static UsernamePasswordCredentialsProvider getProjectCredentials(File projectRoot) throws FesaException
    {
        return new UsernamePasswordCredentialsProvider(getUserNameFromProjectGitConfig(projectRoot),
            getPasswordFromProjectGitConfig(projectRoot));
    }

    /**
     * Appends to the project's .gitignore, which is created when missing, the entries it lacks.
     */
    private static void addIgnoreEntries(File projectRoot, Collection<String> entries) throws FesaException
    {
        Path gitIgnore = new File(projectRoot, Constants.GITIGNORE_FILENAME).toPath();
        try
        {
            List<String> lines = new ArrayList<String>();
            if (Files.exists(gitIgnore))
            {
                lines.addAll(Files.readAllLines(gitIgnore));
            }
            for (String entry : entries)
            {
                if (!lines.contains(entry))
                {
                    lines.add(entry);
                }
            }
            Files.write(gitIgnore, lines);
        }
        catch (IOException e)
        {
            throw new FesaException("Could not write " + gitIgnore, e);
        }
    }

    private static List<File> toFiles(File projectRoot, Stream<String> paths)
    {
        return paths.map(path -> new File(projectRoot, path)).collect(Collectors.toList());
    }

    /**
     * @return whether the remote repository answers, asked with the credentials of the project's
     *         git configuration
     */
    public static boolean isValidRemoteRepository(File projectRoot, URIish remote)
    {
        try
        {
            Git.lsRemoteRepository().setRemote(remote.toString())
                .setCredentialsProvider(getProjectCredentials(projectRoot)).call();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("No remote repository at {}: {}", remote, e.getMessage());
            return false;
        }
    }

    /**
     * @return the short names of the refs of the project's remote: its branches and its tags
     */
    public static List<String> listAllRemoteBranches(File projectRoot) throws FesaException
    {
        return withGit(projectRoot, "Could not list the remote branches", git -> git.lsRemote().setRemote(REMOTE)
            .setCredentialsProvider(getProjectCredentials(projectRoot)).call().stream()
            .map(ref -> Repository.shortenRefName(ref.getName())).collect(Collectors.toList()));
    }

    /**
     * Deletes the local branch, and with remote set the branch of the same name on the remote.
     */
    public static void deleteBranch(File projectRoot, String branch, boolean remote) throws FesaException
    {
        withGit(projectRoot, "Could not delete branch " + branch, git ->
        {
            git.branchDelete().setBranchNames(branch).setForce(true).call();
            if (remote)
            {
                git.push().setRemote(REMOTE).setRefSpecs(new RefSpec(":" + Constants.R_HEADS + branch))
                    .setCredentialsProvider(getProjectCredentials(projectRoot)).call();
            }
            return null;
        });
    }

    /**
     * @return the path of the project's repository folder
     */
    public static String getLocalGitDirectory(File projectRoot)
    {
        return new File(projectRoot, Constants.DOT_GIT).getAbsolutePath();
    }

    /**
     * @return user.name of the project's (else the global) git configuration; empty when unset
     */
    public static String getUserNameFromProjectGitConfig(File projectRoot) throws FesaException
    {
        return getUserConfigValue(projectRoot, ConfigConstants.CONFIG_KEY_NAME);
    }

    /**
     * @return user.password of the project's (else the global) git configuration; empty when unset
     */
    public static String getPasswordFromProjectGitConfig(File projectRoot) throws FesaException
    {
        return getUserConfigValue(projectRoot, CONFIG_KEY_PASSWORD);
    }

    /**
     * @return whether the path of the URI is a git repository folder
     */
    public static boolean isValidLocalRepository(URIish local)
    {
        return RepositoryCache.FileKey.isGitRepository(new File(local.getPath()), FS.DETECTED);
    }

    /**
     * @return the project's files that are changed, added, removed or untracked (ignored ones aside)
     */
    public static List<File> getStatus(File projectRoot) throws FesaException
    {
        List<File> files = withGit(projectRoot, "Could not get the status", git ->
        {
            Status status = git.status().call();
            return toFiles(projectRoot, Stream.concat(status.getUncommittedChanges().stream(), status.getUntracked().stream()));
        });
        LOGGER.info("{} has {} uncommitted file(s): {}", projectRoot.getName(), files.size(), files);
        return files;
    }

    /**
     * Creates the project's repository, or opens it when it exists.
     */
    public static Repository initGitRepository(File projectRoot) throws FesaException
    {
        try (Git git = Git.init().setDirectory(projectRoot).call())
        {
            return git.getRepository();
        }
        catch (Exception e)
        {
            throw new FesaException("Could not create a git repository in " + projectRoot.getName(), e);
        }
    }

    /**
     * Stores user.name and user.email in the project's git configuration.
     */
    public static void setUserInfo(File projectRoot, String userName, String email) throws FesaException
    {
        withGit(projectRoot, "Could not set the git user", git ->
        {
            StoredConfig config = git.getRepository().getConfig();
            config.setString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_NAME, userName);
            config.setString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_EMAIL, email);
            config.save();
            return null;
        });
    }

    /**
     * @return the author that commits in the project, as "name &lt;email&gt;"
     */
    public static String getUserInfo(File projectRoot) throws FesaException
    {
        String userInfo = withGit(projectRoot, "Could not get the git user", git ->
        {
            UserConfig user = git.getRepository().getConfig().get(UserConfig.KEY);
            return user.getAuthorName() + " <" + user.getAuthorEmail() + ">";
        });
        LOGGER.info("Git user of {}: {}", projectRoot.getName(), userInfo);
        return userInfo;
    }

    /**
     * Writes the default ignore entries into the project's .gitignore, before anything is staged.
     */
    public static void configureGitIgnoreSettings(File projectRoot, String projectName, ProjectType projectType)
        throws FesaException
    {
        configureIgnore(projectRoot);
    }

    /**
     * @return the project's untracked files (ignored ones aside)
     */
    public static List<File> getUntrackedFiles(File projectRoot) throws FesaException
    {
        return withGit(projectRoot, "Could not get the untracked files",
            git -> toFiles(projectRoot, git.status().call().getUntracked().stream()));
    }

    /**
     * Stages a file or folder, given by an absolute path or one relative to the project root
     * ("." is the whole project).
     */
    public static void addFile(File projectRoot, String path) throws FesaException
    {
        String pattern = filePattern(projectRoot, path);
        withGit(projectRoot, "Could not add " + path,
            git -> git.add().addFilepattern(pattern.isEmpty() ? "." : pattern).call());
    }

    /**
     * The path, absolute or relative to the project root, as a Git file pattern relative to the
     * root with '/' separators ("" for the root itself).
     */
    private static String filePattern(File projectRoot, String path)
    {
        Path root = projectRoot.toPath().toAbsolutePath();
        return root.relativize(root.resolve(path).normalize()).toString().replace(File.separatorChar, '/');
    }

    /**
     * Ignores the generated code folder of the project's own source folder (src/&lt;project&gt;).
     */
    public static void configureGitIgnoreSettingsFESAProjectFolders(File projectRoot, String projectName,
        ProjectType projectType) throws FesaException
    {
        addIgnoreEntries(projectRoot, Arrays.asList(LabConstants.SRC_FOLDER + "/" + projectName + "/"
            + LabConstants.GENERATED_CODE_FOLDER));
    }

    public static void commit(File projectRoot, String message) throws FesaException
    {
        withGit(projectRoot, "Could not commit", git -> git.commit().setMessage(message).call());
    }

    /**
     * Sets the URL of the project's remote.
     */
    public static void configureGitRemoteSettings(File projectRoot, String remoteUrl) throws FesaException
    {
        withGit(projectRoot, "Could not set the remote " + remoteUrl,
            git -> git.remoteAdd().setName(REMOTE).setUri(new URIish(remoteUrl)).call());
    }

    /**
     * Pushes every branch and tag of the project to its remote.
     */
    public static void pushToRemote(File projectRoot, String userName, String password) throws FesaException
    {
        withGit(projectRoot, "Could not push", git ->
        {
            Iterable<PushResult> results = git.push().setRemote(REMOTE).setPushAll().setPushTags()
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call();
            for (PushResult result : results)
            {
                for (RemoteRefUpdate update : result.getRemoteUpdates())
                {
                    if (update.getStatus() != RemoteRefUpdate.Status.OK
                        && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE)
                    {
                        throw new FesaException("Push of " + update.getSrcRef() + " to " + result.getURI()
                            + " failed: " + update.getStatus() + " " + update.getMessage());
                    }
                }
            }
            LOGGER.info("Pushed {} to {}.", projectRoot.getName(), getRemoteRepositoryURL(projectRoot));
            return null;
        });
    }

    /**
     * Creates the remote repository and pushes the project into it. A file URL gets a bare
     * repository in its folder; a server creates the repository on the first push.
     */
    public static void createRemoteAndPush(File projectRoot, ProjectType projectType, String remoteUrl,
        String userName, String password) throws FesaException
    {
        try
        {
            URIish uri = new URIish(remoteUrl);
            if ("file".equals(uri.getScheme()))
            {
                Git.init().setBare(true).setDirectory(new File(uri.getPath())).call().close();
                LOGGER.info("Created remote repository {}.", remoteUrl);
            }
        }
        catch (Exception e)
        {
            throw new FesaException("Could not create the remote repository " + remoteUrl, e);
        }
        pushToRemote(projectRoot, userName, password);
    }

    /**
     * Fills the project's .gitignore with the default ignore entries of the repository manager.
     */
    public static void configureIgnore(File projectRoot) throws FesaException
    {
        String defaults = ServiceLocator.getService(RepositoryManager.class).getDefaultIgnoreSettings();
        addIgnoreEntries(projectRoot, Arrays.asList(defaults.split("\n")));
    }

    /**
     * @return the URL of the project's remote, null when it has none
     */
    public static String getRemoteRepositoryURL(File projectRoot) throws FesaException
    {
        return withGit(projectRoot, "Could not read the remote", git -> git.getRepository().getConfig()
            .getString(ConfigConstants.CONFIG_REMOTE_SECTION, REMOTE, ConfigConstants.CONFIG_KEY_URL));
    }

    /**
     * @return whether the remote repository answers to the credentials
     */
    public static boolean checkCredentials(File projectRoot, String remoteUrl, String userName, String password)
    {
        try
        {
            Git.lsRemoteRepository().setRemote(remoteUrl)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("{} refused the credentials of {}: {}", remoteUrl, userName, e.getMessage());
            return false;
        }
    }

    /**
     * @return whether the repository host accepts the credentials (an HTTP host does not answer
     *         "unauthorized" or "forbidden"; a local folder of repositories asks for none)
     */
    public static boolean checkCredentials(String hostUrl, String userName, String password) throws FesaException
    {
        try
        {
            URLConnection connection = new URL(hostUrl).openConnection();
            if (connection instanceof HttpURLConnection)
            {
                String token = Base64.getEncoder()
                    .encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + token);
                int code = ((HttpURLConnection) connection).getResponseCode();
                return code != HttpURLConnection.HTTP_UNAUTHORIZED && code != HttpURLConnection.HTTP_FORBIDDEN;
            }
            connection.connect();
            return true;
        }
        catch (IOException e)
        {
            throw new FesaException("Could not reach " + hostUrl, e);
        }
    }

    /**
     * @return whether the project's remote answers to the credentials of its git configuration
     */
    public static boolean checkCredentials(File projectRoot)
    {
        try
        {
            return checkCredentials(projectRoot, getRemoteRepositoryURL(projectRoot),
                getUserNameFromProjectGitConfig(projectRoot), getPasswordFromProjectGitConfig(projectRoot));
        }
        catch (FesaException e)
        {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    public static String getCurrentBranch(File projectRoot) throws FesaException
    {
        return withGit(projectRoot, "Could not read the current branch", git -> git.getRepository().getBranch());
    }

    /**
     * Checks the current branch out into the working tree.
     */
    public static void checkout(File projectRoot) throws FesaException
    {
        withGit(projectRoot, "Could not check out",
            git -> git.checkout().setName(git.getRepository().getBranch()).call());
    }

    /**
     * Removes a file, given by an absolute path or one relative to the project root, from the
     * repository and the working tree.
     */
    public static void removeFile(File projectRoot, String path) throws FesaException
    {
        String pattern = filePattern(projectRoot, path);
        withGit(projectRoot, "Could not remove " + path, git -> git.rm().addFilepattern(pattern).call());
    }

    /**
     * Tags the current commit; pushToRemote then pushes the tag.
     */
    public static void createTag(File projectRoot, String tagName) throws FesaException
    {
        withGit(projectRoot, "Could not create tag " + tagName, git -> git.tag().setName(tagName).call());
    }
}
