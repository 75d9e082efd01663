/*
 * Carries out the repository tasks of FESA projects with git, passing each step to GitUtils and
 * wrapping failures in FesaException. Remote URLs are built from the gitRemoteBase property, a
 * fixed class or deploy-unit segment, the project directory name and ".git". For example, class
 * project "Foo" under base B gives "B/fesa-classes/Foo.git". The injected gitRemoteBase,
 * credentialProvider and beansRepositoryUrl are shared by the methods, so they must be set before
 * use. shareProject runs the longest path: it initialises the local repository, stages and commits
 * the first files, and then pushes to a remote, creating the remote if needed. A version counts as
 * tagged when a remote branch bears its name.
 */
package cern.fesa.control.repository;

import cern.fesa.control.release.RequiredReleaseFiles;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;

/**
 * Manages all repository related tasks for FESA using GIT.
 * 
 * @see RepositoryManager
 */
public class LabRepositoryManager implements RepositoryManager {

	/**
	 * Logger instance.
	 */
	private static final ILogger LOGGER = LoggingManager
			.getLogger(LabRepositoryManager.class.getName());

	/** Values to exclude from the repository. */
	private static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated\nMakefile\nMakefile.dep\n.settings";

	/** Default tag. */
	private static final String TRUNK = "trunk/";

	/** Default tag. */
	private static final String BRANCHES = "branches/";

	/** Default tag. */
	private static final String TAGS = "tags/";

	/** Specific directory service. */
	private static final String CLASS = "/class";

	/** Specific directory service. */
	private static final String DEPLOY_UNIT = "/deploy-unit";
	
	/** Base for FESA class git repositories, below gitRemoteBase */
	private static final String GIT_REMOTE_BASE_CLASSES = "/fesa-classes/";
	/** Base for FESA deploy unit git repositories, below gitRemoteBase */
	private static final String GIT_REMOTE_BASE_DEPLOYUNITS = "/fesa-deploy-units/";
	/** Base URL of the git repositories (bean property, from the settings) */
	private String gitRemoteBase;

	/** Specific beans service. */
	private String  beansRepositoryUrl;
	/**
	 * Supplies the user name, email and password used by shareProject and createTag. Those methods
	 * call it directly, so it must be set before either runs.
	 */
	private CredentialProvider credentialProvider;

	public void setCredentialProvider(CredentialProvider credentialProvider){
		this.credentialProvider = credentialProvider;
	}
	
	public CredentialProvider getCredentialProvider(){
		return this.credentialProvider;
	}

	/**
	 * Prefix of every remote URL built in this class. It is joined as is with a segment that
	 * starts with a slash, such as "/fesa-classes/".
	 */
	public void setGitRemoteBase(String gitRemoteBase){
		this.gitRemoteBase = gitRemoteBase;
	}

	/**
	 * Picks the URL segment by project type, then asks GitUtils whether that remote is valid for
	 * the project root. Any failure, including a URL that URIish cannot parse, comes back as
	 * FesaException.
	 */
	public boolean doesProjectExist(File projectRoot,
									String projectName,
									ProjectType projectType) throws FesaException {
		LOGGER.debug("Check whether project {} already exists in repository.", projectName);
		try {
			String remoteRepositoryURL = "";
			if( projectType.equals(ProjectType.CLASS_PROJECT) ) {
				remoteRepositoryURL = gitRemoteBase + GIT_REMOTE_BASE_CLASSES + projectName + ".git";
			}
			else if( projectType.equals(ProjectType.DEPLOY_UNIT_PROJECT)) {
				remoteRepositoryURL = gitRemoteBase + GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git";
			}
			// The URIish constructor throws on unparsable text, and the catch below wraps that
			// exception.
			URIish remoteUrl = new URIish(remoteRepositoryURL);
			if( GitUtils.isValidRemoteRepository(projectRoot, remoteUrl)) {
				LOGGER.info("Project {} already has a remote repository: {}.", projectName, remoteRepositoryURL);
				return true;
			}
			else {
				LOGGER.info("Project {} does not have a remote repository: {}.", projectName, remoteRepositoryURL);
				return false;
	        }
			        
		}
		catch(Exception e) {
			throw new FesaException("Could not check whether project with name " + projectName + " already exists in repository.", e);
		}
	}

	/* A version counts as tagged if a remote branch or tag is named by the version string. */
	@Override
	public boolean doesTagExist(File projectRoot, ProjectType projectType, Version version)
			throws FesaException {
		// The directory name is used here only for the log message.
		String projectName = projectRoot.getName();
		LOGGER.debug("Check whether project {} is already tagged for version {}.", projectName, version);
		// Each remote branch name is compared in full with the version string. The first match
		// returns true, and no match returns false.
		List<String> remoteBranches = GitUtils.listAllRemoteBranches(projectRoot);
		for( String branch: remoteBranches ) {
			// Whole names only, so version "1.2.0" does not count a branch such as "11.2.0".
			if( branch.equals(version.toString())) {
				LOGGER.info("Remote branch {} for version {} exists.", branch, version.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the branch named by the version string, which is the same name doesTagExist looks
	 * for. The message and the project type do not change which branch is removed.
	 */
	public void deleteTag(File projectRoot, ProjectType projectType, Version version,
			String message) throws FesaException {
		String projectName = projectRoot.getName();
		LOGGER.debug("Delete {} project tag with version {}.", projectName, version);
		GitUtils.deleteBranch(projectRoot, version.toString(), true);
	}

	/**
	 * Returns true only if credentials are found, a local repository exists and the remote for the
	 * given type is valid. Each step that fails returns false before the next one runs.
	 */
	@Override
	public boolean isProjectWorkingCopy(File projectRoot, ProjectType type)
			throws FesaException {
		LOGGER.debug("Check whether {} is in a repository.", projectRoot.getName());
		try {
			String projectName = projectRoot.getName();
			
			// The local git directory is turned into a URIish so that isValidLocalRepository can
			// test it.
			String localGitRepoDir = GitUtils.getLocalGitDirectory(projectRoot);
			
			URIish localUrl = new URIish(localGitRepoDir);

			String user = null;
			String password = null;			
			// Errors from the provider, including one that has not been set, are only logged, so
			// the fallback to git configuration still runs.
			try {
				LOGGER.info("Try to read user credentials from FESA repository settings...");
				user = getCredentialProvider().getUserName();
				password = getCredentialProvider().getPassword();
				
			}catch (Exception e) {
				LOGGER.error("Could not retrieve credentials from FESA repository settings.");
			}
			
			//TRY to read credentials from git configuration
			if(user == null || password == null) {
				LOGGER.info("Try to read user credentials from git configuration...");
				user = GitUtils.getUserNameFromProjectGitConfig(projectRoot);
				password = GitUtils.getPasswordFromProjectGitConfig(projectRoot);
				if(user.isEmpty() || password.isEmpty()) {
					LOGGER.error("Repository access credentials are not available.");
					LOGGER.error("Please add the credentials either locally to the project or globally:");
					LOGGER.error("cd /path/to/project/");
					LOGGER.error("git config --local user.name <login>");
					LOGGER.error("git config --local user.password <password>");
					LOGGER.error("OR");
					LOGGER.error("git config --global user.name <login>");
					LOGGER.error("git config --global user.password <password>");
					LOGGER.error("Alternatively use the FESA Eclipse Plug-In's release procedure with configured preferences.");
					return false;
				}
			}
			
			
			// Both candidate URLs are built up front, and the project type picks which one is
			// checked.
			String remoteRepositoryClassesURL = gitRemoteBase + GIT_REMOTE_BASE_CLASSES + projectName + ".git";
			String remoteRepositoryDeployUnitsURL = gitRemoteBase + GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git";

			// only test local repo at first
			if(GitUtils.isValidLocalRepository(localUrl)) {
				LOGGER.info("Project " + projectName + " has a local git repository.");
			}else {
				LOGGER.info("Project " + projectName + " does not have a local git repository.");
				return false;
			}
			

			// Only class and deploy-unit projects can count as working copies; any other type
			// returns false.
			if(type == ProjectType.CLASS_PROJECT) {
				if( GitUtils.isValidRemoteRepository(projectRoot, new URIish(remoteRepositoryClassesURL) )) {
					LOGGER.info("Project " + projectName + " has a remote git repository.");
				}else {
					LOGGER.info("Project " + projectName + " does not have a remote git repository.");
					return false;
				}
				return true;

			}else if(type == ProjectType.DEPLOY_UNIT_PROJECT) {

				if( GitUtils.isValidRemoteRepository(projectRoot, new URIish(remoteRepositoryDeployUnitsURL) )) {
					LOGGER.info("Project " + projectName + " has a remote git repository.");
				}else {
					LOGGER.info("Project " + projectName + " does not have a remote git repository.");
					return false;
				}
				return true;
			}else {
				return false;
			}

		}catch(Exception e) {
			// Any unexpected failure, such as a URL that cannot be parsed, is wrapped together
			// with the project name.
			throw new FesaException("Could not check whether " + projectRoot.getName()
			+ " is in a repository.", e);
		}
	}

	/**
	 * The status entries from GitUtils are copied into a new ArrayList, and that list is returned.
	 */
	@Override
	public List<File> projectStatus(File projectRoot) throws FesaException {
		LOGGER.debug("Check repository status for {}.", projectRoot.getName());
		List<File> fileList = new ArrayList<File>();
		try {
			fileList.addAll(GitUtils.getStatus(projectRoot));
			return fileList;
		} catch(Exception e) {
			throw new FesaException("Could not check repository status for " + projectRoot.getName(), e);
		}
	}

	/**
	 * The steps run in a fixed order: init the repository, set the author, set ignore rules,
	 * synchronize the design document, stage files, commit, set the remote, then push. Each step
	 * relies on the ones before it. For example, the push needs the commit and the remote setting.
	 */
	public void shareProject(File projectRoot, ProjectType projectType, boolean deep) throws FesaException {
		LOGGER.debug("Share project {} into repository.", projectRoot.getName());
		try {
			String projectName = projectRoot.getName();
			
			//INIT LOCAL REPOSITORY
			Repository repository = GitUtils.initGitRepository(projectRoot);
			// A null repository only skips this log line; the steps below still run.
			if(repository != null) {
				LOGGER.info("Git repository initialized at {}.", repository.getDirectory().getAbsolutePath() );
			}

			//SET AUTHOR INFO
			GitUtils.setUserInfo(projectRoot, credentialProvider.getUserName(), credentialProvider.getEmail());
			GitUtils.getUserInfo(projectRoot);

			// The remote URL is built as in doesProjectExist. It is needed both for the remote
			// setting and for the push or create step.
			String remoteRepositoryURL = "" ;
			if(projectType.equals(ProjectType.CLASS_PROJECT) ) {
				remoteRepositoryURL = gitRemoteBase + GIT_REMOTE_BASE_CLASSES + projectName + ".git";
			}else if(projectType.equals(ProjectType.DEPLOY_UNIT_PROJECT) ){
				remoteRepositoryURL = gitRemoteBase + GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git";
			}

			URIish remoteUrl = new URIish(remoteRepositoryURL);

			//ADD IGNORE SETTINGS
			GitUtils.configureGitIgnoreSettings(projectRoot, projectName, projectType);

			// get design file
			File designFile = null;
			// The design file is src/<name>.design for a class project and src/<name>.deploy for a
			// deploy unit. For example, class project "Foo" uses <root>/src/Foo.design.
			if(projectType == ProjectType.CLASS_PROJECT)
			{
				designFile = new File(projectRoot.getAbsolutePath() + File.separator + "src" + File.separator + projectName + ".design");
			}
			else if(projectType == ProjectType.DEPLOY_UNIT_PROJECT)
			{
				designFile = new File(projectRoot.getAbsolutePath() + File.separator + "src" + File.separator + projectName + ".deploy");
			}

			// synchronize the design document with its FESA version
			if(designFile!=null)
			{
				FesaDocument fesaDocument = new FesaDocument(designFile);
				FesaEntity entity = fesaDocument.read();
				Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
				synchronizer.synchronize(fesaDocument);
			}

			//ADD FILES THAT DO NOT EXIST YET IN LOCAL REPO
			List<File> untracked = GitUtils.getUntrackedFiles(projectRoot);
			// Untracked files are staged by absolute path.
			for(File file: untracked) {
				GitUtils.addFile(projectRoot, file.getAbsolutePath());
			}			

			//ADD REQUIRED FILES TO REPO
			GitUtils.addFile(projectRoot, ".");
			GitUtils.addFile(projectRoot, "src" + File.separator + ".");

			GitUtils.addFile(projectRoot, "src" + File.separator + projectName);
			
			// Ignore rules for the FESA project folders are applied after the broad adds and
			// before the named files below are staged.
			GitUtils.configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);
			
			// The specific makefile and the .project, .cproject and .gitignore files are staged by
			// name.
			GitUtils.addFile(projectRoot, RequiredReleaseFiles.MAKEFILE_SPECIFIC.getName());
			GitUtils.addFile(projectRoot, ".project");
			GitUtils.addFile(projectRoot, ".cproject");
			GitUtils.addFile(projectRoot, ".gitignore");

			GitUtils.getStatus(projectRoot);
			// The first commit is made only after every add above, so it contains all of the
			// staged files.
			GitUtils.commit(projectRoot, "Initial commit");
			GitUtils.getStatus(projectRoot);
			
			// The remote is set after the commit so that the push below has history to send.
			GitUtils.configureGitRemoteSettings(projectRoot, remoteRepositoryURL);

			// check if a remote project repository already exists

			if( GitUtils.isValidRemoteRepository(projectRoot, remoteUrl)) {
				LOGGER.info("Project already has a remote repository: {}.", remoteRepositoryURL);
				GitUtils.pushToRemote(projectRoot, credentialProvider.getUserName(), credentialProvider.getPassword());
			}else {
				GitUtils.createRemoteAndPush(projectRoot, projectType, remoteRepositoryURL, credentialProvider.getUserName(), credentialProvider.getPassword());
			}
		}
		catch(Exception e) {
			// Steps that already ran, such as the local commit, remain in place when a later step
			// fails.
			throw new FesaException("Could not share project " + projectRoot.getName() + " into repository.", e);
		}
		return;
	}

	/**
	 * Each file's path is passed on as given. The first failure stops the loop, and files added
	 * before it stay staged.
	 */
	public void add(File projectRoot, File[] files) throws FesaException {
		LOGGER.debug("Add files to repository of {}", projectRoot.getName());
		try {
			// The whole path is passed on, e.g. a File for src/A.cpp is added as "src/A.cpp".
			for ( File file : files )
				GitUtils.addFile(projectRoot, file.getPath());
		}
		catch(Exception e) {
			throw new FesaException("Could not add files to repository.", e);
		}
	}

	/**
	 * Returns true only if every entry of IGNORE appears as a whole line in .gitignore. A file
	 * that is missing returns false. For example, a line "bin/" does not count for "bin".
	 */
	public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
		try {
			File gitIgnoreFile = new File(projectRoot.getAbsolutePath() + File.separator + ".gitignore");		
			if( !gitIgnoreFile.exists()) {
				return false;
			}
			else {
				List<String> list = new ArrayList<String>(); 
				Scanner input = new Scanner(gitIgnoreFile);
				while (input.hasNextLine()) {
					String line = input.nextLine();
					LOGGER.trace("Read from .gitignore: "+line);
					list.add(line);
				}		
				input.close();
				// Check if it contains items which should be ignored
				String[] ignoreEntries = IGNORE.split("\n");

				for (String token : ignoreEntries) {
					if(!list.contains(token))
					{
						return false;
					} 
				}            		
				return true;
			}
		}
		catch(Exception e){
			throw new FesaException("Could not get ignore settings for " + projectRoot.getName(), e);
		}
	}

	/**
	 * A missing .gitignore is created and filled by GitUtils.configureIgnore. An existing file
	 * gets each missing IGNORE entry appended, and lines already present are kept.
	 */
	public void configureIgnore(File projectRoot) throws FesaException {
		try {
			String gitIgnoreFileName = projectRoot.getAbsolutePath() + File.separator + ".gitignore";
			File gitIgnoreFile = new File(gitIgnoreFileName);		
			if( !gitIgnoreFile.exists()) {
				gitIgnoreFile.createNewFile();
				GitUtils.configureIgnore(projectRoot);
			}
			else {        		

				// if file exists, first check if it contains ignore settings for it
				try {
					FileReader fr = new FileReader(gitIgnoreFile);
					BufferedReader br = new BufferedReader(fr);
					String line;
					StringBuffer sb = new StringBuffer();
					Set<String> contents = new HashSet<>();
					// Each line of the file goes into a set, so the check below matches whole
					// lines only.
					while((line = br.readLine())!= null)
					{
						sb.append(line);
						sb.append("\n");
						contents.add(line);
					}
					fr.close();
					String[] ignored = IGNORE.split("\n");
					Set<String> toAdd = new HashSet<>();
					for (String entry : ignored) {
						if (!contents.contains(entry)) {
							toAdd.add(entry);
						}
					}    
					// For example, a file that holds only "bin" and "build" gets the other five
					// entries appended. Each is written after a newline, and they come out in
					// HashSet order.
					if (toAdd.size() > 0) {
						FileWriter fileWriter = new FileWriter(gitIgnoreFileName, true);
						BufferedWriter bw = new BufferedWriter(fileWriter);
						for (String s : toAdd) {
							bw.write("\n");
							bw.write(s);
						}
						bw.close();
					}
				} catch(IOException e) {
					// A read or write error here is only logged, so the method returns normally.
					LOGGER.error(e.getMessage());
				}						
			}
		}
		catch(Exception e){
			throw new FesaException("Could not read ignore settings for " + projectRoot.getName(), e);
		}
	}

	public void connect() throws FesaException {
	}

	/**
	 * Checks the credentials against the project's configured remote URL. The result is only
	 * logged, and invalid credentials do not throw.
	 */
	public void checkCredential(File projectRoot, String userName, String password) throws FesaException {
		LOGGER.debug("Check credentials for user {}", userName);
		String remoteRepositoryURL = GitUtils.getRemoteRepositoryURL(projectRoot);
		if (GitUtils.checkCredentials(projectRoot, remoteRepositoryURL, userName, password)) {
			LOGGER.info("Credentials for user {} are valid.", userName);
		} 
		else {
			LOGGER.info("Credentials for user {} are invalid.", userName);
		}
	}

	/**
	 * Checks the credentials against the base URL instead of a project remote. As above, the
	 * result is only logged.
	 */
	public void checkCredential(String userName, String password) throws FesaException {
		LOGGER.debug("Check credentials for user {}", userName);
		if(GitUtils.checkCredentials(gitRemoteBase, userName, password)) {
			LOGGER.info("Credentials for user {} are valid.", userName);
		} 
		else {
			LOGGER.info("Credentials for user {} are invalid.", userName);
		}
	}	

	public void resetConnection() {
		LOGGER.debug("Reset connection to repository.");
	}

	/**
	 * Returns the remote URL configured in the local repository, whatever the type.
	 */
	public String getProjectsRepositoryLocation(File projectRoot, ProjectType type)	throws FesaException {
		try {
			return GitUtils.getRemoteRepositoryURL(projectRoot);
		} catch (Exception e) {
			throw new FesaException("Could not create repository location in " + projectRoot.getAbsolutePath(), e);
		}
	}

	public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
		return false;
	}

	/**
	 * Any failure from GitUtils is wrapped, so an empty name is never returned on error.
	 */
	public String getProjectBranch(File projectRoot) throws FesaException {

		String branch = "";
		try {
			branch = GitUtils.getCurrentBranch(projectRoot);
		} catch (Exception e) {
			throw new FesaException("Could not get current branch name", e);
		}
		return branch;
	}

	/**
	 * Applies the same fixed IGNORE entries as configureIgnore(File).
	 */
	public void configureIgnore(File projectRoot, String svnIgnoreString)
			throws FesaException {

		configureIgnore(projectRoot);
	}

	public String getDefaultIgnoreSettings() {
		return IGNORE;
	}

	public boolean isUserAuthenticated(File projectRoot, String projectName) {		
		return GitUtils.checkCredentials(projectRoot);
	}

	public String getBeansRepositoryLocation() {
		return this.beansRepositoryUrl;
	}

	public void setBeansRepositoryUrl(String beansRepositoryUrl) {
		this.beansRepositoryUrl = beansRepositoryUrl;		
	}
	
	/**
	 * Returns true only if the URL text equals the configured remote URL exactly. For example, a
	 * URL without the trailing ".git" gives false.
	 */
	public boolean doesProjectExist(File projectRoot, String url)
			throws FesaException {
		LOGGER.debug("Check whether URL {} exists in repository.", url);
			try {
				String remoteRepositoryURL = GitUtils.getRemoteRepositoryURL(projectRoot);
				if( url.equals(remoteRepositoryURL) ) {
					return true;
				}
				else {
					return false; 
				}
					
			}
			catch(Exception e) {
				throw new FesaException("Could not check if URL " + url + " exists in repository.", e);
			}
	}
	
	/**
	 * The checkout runs on the project root; the URL and the destination appear in the error
	 * message.
	 */
	public void checkout(File projectRoot, String url, File destination)
			throws FesaException {
			// checkout
			try {
				GitUtils.checkout(projectRoot);
			}
			catch(Exception e) {
				throw new FesaException("Could not checkout URL " + url + " to destination " + destination.getAbsolutePath(), e);
			}
	}

	/**
	 * Commits in the project root with the given message through GitUtils.
	 */
	public void commit(File projectRoot, File path, String commitMessage, boolean recursive) throws FesaException {
			try {
				GitUtils.commit(projectRoot, commitMessage);
			}
			catch(Exception e) {
				throw new FesaException("Could not commit " + path.getAbsolutePath(), e);
			}
	}

	/**
	 * Only the directory's own name plus a separator is staged, relative to the project root. For
	 * example, <root>/x/y is staged as "y/".
	 */
	public void addSingleDirectory(File projectRoot, File directory) throws FesaException {
		LOGGER.debug("Add directory {} in repository", directory);
		String directoryName = directory.getName();
			try {
				GitUtils.addFile(projectRoot, directoryName + File.separator);
			}
			catch(Exception e) {
				throw new FesaException("Could not add directory " + directoryName + " into repository.", e);
			}
	}
	
	public void configureSpecificIgnore(File projectRoot) throws FesaException {
	}

	/**
	 * Returns the untracked-file list from GitUtils itself, after logging each absolute path.
	 */
	public List<File> getMissingFiles(File projectRoot) throws FesaException {
		LOGGER.debug("Get missing files for {}", projectRoot.getName());
		List<File> fileList = new ArrayList<File>();
		try {
			fileList = GitUtils.getUntrackedFiles(projectRoot);
				LOGGER.info("Missing files:");
				for(File file: fileList)
				{
					LOGGER.info(file.getAbsolutePath());
				}
			return fileList;
		} catch(Exception e) {
			throw new FesaException("Could not check status for " + projectRoot.getName(), e);
		}
	}

	/**
	 * As in add, the file's path is passed on as given.
	 */
	public void delete(File projectRoot, File repositoryFile) throws FesaException {
			try {
				// As in add, the whole path of the file is passed on.
				GitUtils.removeFile(projectRoot, repositoryFile.getPath());
			} catch (Exception e) {
				throw new FesaException ("Error deleting file " + repositoryFile,e);
			}
	}

	
	/**
	 * @throws FesaException  
	 * @see cern.fesa.control.repository.RepositoryManager#createTag(java.io.File, cern.fesa.model.type.ProjectType, java.lang.String)
	 */
	@Override
	public void createTag(File projectRoot, ProjectType projectType, String tagName) throws FesaException {
		LOGGER.debug("Create tag {} in {}", tagName, projectRoot.getName());
		try {
			GitUtils.createTag(projectRoot, tagName);
			GitUtils.pushToRemote(projectRoot, credentialProvider.getUserName(), credentialProvider.getPassword());
		}
		catch(Exception e) {
			throw new FesaException("Error creating tag " + tagName,e);
		}
	}

}
