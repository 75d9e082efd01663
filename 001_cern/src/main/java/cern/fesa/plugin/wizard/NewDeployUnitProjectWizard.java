/*
 * Creates the deploy-unit project for a given class. The constructor reads the class's name and
 * FESA version, and these seed the inherited pages as the initial project name and version. The
 * name is checked by the handler's validator instead of the default one. performFinish creates the
 * project files under the workspace location, configures the project on a worker thread, opens the
 * deploy-unit file in an editor and, if sharing was chosen, starts the Git share wizard.
 * getCreatedDeployUnit then gives the caller the document, or null when creation threw
 * FesaException.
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
import cern.fesa.plugin.handler.CreateDeployUnitForClassHandler;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Creates the deploy-unit project of a class: &lt;name&gt;/src/&lt;name&gt;.deploy holding the class,
 * named &lt;class&gt;_DU at first, at the class's FESA version at first.
 */
public class NewDeployUnitProjectWizard extends NewProjectWizard
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(NewDeployUnitProjectWizard.class
            .getName());

    private final DesignClass fesaClass;

    private final String className;

    private final Version classFesaVersion;

    private FesaDocument createdDeployUnit;

    /**
     * Throws FesaException when the class's name or version cannot be read, before any page
     * exists.
     */
    public NewDeployUnitProjectWizard(DesignClass fesaClass) throws FesaException
    {
        super();
        this.fesaClass = fesaClass;
        this.className = fesaClass.getName();
        this.classFesaVersion = fesaClass.getFesaVersion();
    }

    @Override
    public void addPages()
    {
        super.addPages();
        projectCreationPage.setDescription("Create the deploy-unit project of class " + className + ".");
    }

    @Override
    protected ProjectType getProjectType()
    {
        return ProjectType.DEPLOY_UNIT_PROJECT;
    }

    @Override
    protected IInputValidator getProjectNameValidator()
    {
        return new CreateDeployUnitForClassHandler.DeployUnitNameValidator();
    }

    @Override
    protected String getInitialProjectName()
    {
        // For example, class "PowerSupply" starts as "PowerSupply_DU".
        return className + "_DU";
    }

    @Override
    protected Version getInitialFesaVersion()
    {
        return classFesaVersion;
    }

    @Override
    public boolean performFinish()
    {
        try
        {
            String deployUnitName = projectCreationPage.getProjectName();
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            FesaDocument deployUnitFile = FesaProjectCreator.createDeployUnitProject(deployUnitName,
                    fesaVersionSelectionPage.getFesaVersion(), root.getLocation().toFile(), fesaClass);

            IProject duProject = root.getProject(deployUnitName);
            try
            {
                // The runnable is forked and cannot be canceled. A configuration failure is logged
                // and shown, but the editor still opens and the deploy unit is still recorded.
                getContainer().run(true, false, new ConfigureProjectRunnable(duProject, ProjectType.DEPLOY_UNIT_PROJECT,
                        projectCreationPage.isProjectShared()));
            }
            catch (InvocationTargetException | InterruptedException e)
            {
                LOGGER.error("Could not configure project " + deployUnitName, e);
                ExceptionDialog.openException(e);
            }

            // The deploy-unit file is opened from the project's src folder, under the name of the
            // document created.
            PluginUtils.openInEditor(duProject.getFolder("src").getFile(deployUnitFile.getName()),
                    FileType.DEPLOY_UNIT_FILE);
            if (projectCreationPage.isProjectShared())
            {
                PluginUtils.openGitShareProjectWizard(new IProject[] { duProject });
            }
            // This is set only when no FesaException interrupted the steps above, so a null result
            // tells the caller that creation failed.
            createdDeployUnit = deployUnitFile;
        }
        catch (FesaException e)
        {
            // As for a class project, the wizard closes; the handler sees no deploy unit.
            LOGGER.error(e.getMessage());
            ExceptionDialog.openException(e);
        }
        // Returns true on success and on failure alike, so the wizard always closes.
        return true;
    }

    /**
     * @return the deploy unit created, or null when none was
     */
    public FesaDocument getCreatedDeployUnit()
    {
        return createdDeployUnit;
    }
}
