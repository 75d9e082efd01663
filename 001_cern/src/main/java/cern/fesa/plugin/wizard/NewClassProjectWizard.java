/*
 * Creates a FESA class development project in the workspace from a project name, a FESA version
 * and a design template, then configures it and opens its design file. If automatic deploy unit
 * creation is chosen on the template page, it also creates, configures, refreshes and opens a
 * deploy unit project named after the class. Each configuration runs through the wizard container.
 * When the project is shared, the Git share wizard is offered once, with the projects that were
 * created. Configuration errors are shown without stopping later steps, while a FesaException
 * stops the remaining steps.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.page.DesignClassTemplatePage;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * This wizard allows the user to create a class development project.
 * 
 * @see NewProjectWizard
 * 
 */
public class NewClassProjectWizard extends NewProjectWizard {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(NewClassProjectWizard.class.getName());

	/** Input of the design class template name **/
	private DesignClassTemplatePage designClassTemplatePage;

	/**
	 * Constructor
	 */
	public NewClassProjectWizard() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cern.fesa.plugin.wizard.NewProjectWizard#addPages()
	 */
	@Override
	public void addPages() {
		// The parent creates projectCreationPage and the version page, so it must run before the
		// description is set here.
		super.addPages();
		projectCreationPage.setDescription(Messages.get(Message.NEW_CLASS_PROJECT_DESCRIPTION));
		designClassTemplatePage = new DesignClassTemplatePage();
		addPage(designClassTemplatePage);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cern.fesa.plugin.wizard.NewProjectWizard#getProjectType()
	 */
	@Override
	protected ProjectType getProjectType() {
		return ProjectType.CLASS_PROJECT;
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// Finishing is allowed only from the template page, which keeps the user from skipping the
		// template choice.
		if (super.canFinish()) {
			if (getContainer().getCurrentPage() == designClassTemplatePage) {
				return true;
			}
			return false;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		try {
			// The project name is also used as the class name.
			String className = projectCreationPage.getProjectName();
			Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject classProject = root.getProject(className);
			File workspace = root.getLocation().toFile();
			// The template depends on the selected version, so the version is read first.
			FesaDocument designClassTemplate = designClassTemplatePage.getTemplate(fesaVersion);
			// Create a class project with this name into the current workspace.
			FesaDocument classFile = FesaProjectCreator.createClassProject(className, fesaVersion, workspace,
					designClassTemplate);
			// The design class read back from the new file is the input for creating the deploy
			// unit.
			DesignClass designClass = (DesignClass) classFile.read();

			// Configure the class project
			try {
				// Forked and not cancelable. A failure is shown, and the steps below still run.
				getContainer().run(true, false,
						new ConfigureProjectRunnable(classProject, ProjectType.CLASS_PROJECT, projectCreationPage
								.isProjectShared()));
			} catch (InvocationTargetException | InterruptedException e) {
				LOGGER.error(e.getMessage());
				ExceptionDialog.openException(e);
			}

			// Reached even when configuration failed, because that error is caught above.
			PluginUtils.openInEditor(classProject.getFolder("src").getFile(classFile.getName()), FileType.CLASS_FILE);

			if (projectCreationPage.isProjectShared()) {
				// With automatic deploy unit creation, sharing is offered later for both projects
				// instead of here.
				if (!designClassTemplatePage.getAutomaticDUCreation()) {
					// Only the class project is passed here, and the second slot stays null.
					IProject[] newlyCreatedProjects = { classProject, null };
					PluginUtils.openGitShareProjectWizard(newlyCreatedProjects);
				}
			}

			// Then we create the deploy unit project if boolean is true
			if (designClassTemplatePage.getAutomaticDUCreation()) {
				// For example, a class named MyClass gives a deploy unit project MyClass_DU.
				String deployUnitName = className + "_DU";
				FesaDocument deployUnitFile = FesaProjectCreator.createDeployUnitProject(deployUnitName, fesaVersion,
						workspace, designClass);

				// add project and configure
				IProject duProject = root.getProject(deployUnitName);
				try {
					getContainer().run(true, false,
							new ConfigureProjectRunnable(duProject, ProjectType.DEPLOY_UNIT_PROJECT, projectCreationPage
									.isProjectShared()));
				} catch (InvocationTargetException | InterruptedException e) {
					LOGGER.error(e.getMessage());
					ExceptionDialog.openException(e);
				}

				try {
					// A one-level refresh of the root is enough for the new project to become
					// visible before its file is opened.
					root.refreshLocal(IResource.DEPTH_ONE, null);
				} catch (Exception e) {
					System.err.println(e.getMessage());
					LOGGER.error(e.getMessage());
					ExceptionDialog.openException(e);
				}

				PluginUtils.openInEditor(duProject.getFolder("src").getFile(deployUnitFile.getName()),
						FileType.DEPLOY_UNIT_FILE);

				if (projectCreationPage.isProjectShared()) {

					IProject[] newlyCreatedProjects = { classProject, duProject };

					PluginUtils.openGitShareProjectWizard(newlyCreatedProjects);
				}

			}
		} catch (FesaException e) {
			// Raised by project creation or by reading the class file; later steps are skipped,
			// yet the wizard still closes because true is returned.
			LOGGER.error(e.getMessage());
			ExceptionDialog.openException(e);
		}

		return true;
	}
}
