package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.ProjectCreationPage;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the wizards that create a FESA project: its name and sharing (first page) and its FESA
 * version (second page). The subclasses add their pages and create the project.
 */
public abstract class NewProjectWizard extends FesaWizard implements INewWizard
{
    private static final String NAME_FORMAT = "[A-Z][A-Za-z0-9_]*";

    protected ProjectCreationPage projectCreationPage;

    protected VersionSelectionPage fesaVersionSelectionPage;

    public NewProjectWizard()
    {
        super();
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
    }

    @Override
    public void addPages()
    {
        projectCreationPage = new ProjectCreationPage(getProjectNameValidator(), getInitialProjectName());
        addPage(projectCreationPage);
        fesaVersionSelectionPage = new VersionSelectionPage(getInitialFesaVersion(), false,
                Collections.<IFile> emptyList());
        addPage(fesaVersionSelectionPage);
    }

    /**
     * @return the type of the project created
     */
    protected abstract ProjectType getProjectType();

    /**
     * @return the checks of the project name, those of {@link #checkProjectName(String, ProjectType)}
     */
    protected IInputValidator getProjectNameValidator()
    {
        return name -> checkProjectName(name, getProjectType());
    }

    /**
     * The project name follows the rules of FesaProjectCreator.validateProjectName and names no
     * workspace project yet; format errors come first.
     *
     * @return the error of the name, or null when a project can take it
     */
    static String checkProjectName(String name, ProjectType type)
    {
        FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(name, type);
        if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY)
        {
            return Messages.getError(ErrorMessage.NAME_EMPTY, "Project name");
        }
        if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG)
        {
            return Messages.getError(ErrorMessage.NAME_TOO_LONG, "Project name");
        }
        if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR)
        {
            return Messages.getError(ErrorMessage.NAME_INCORRECT, "Project name", NAME_FORMAT);
        }
        if (PluginUtils.workspaceContainsProject(name))
        {
            return Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, name);
        }
        return null;
    }

    /**
     * @return the name the project page starts with
     */
    protected String getInitialProjectName()
    {
        return "";
    }

    /**
     * @return the version the version page selects at first, null for the newest
     */
    protected Version getInitialFesaVersion()
    {
        return null;
    }
}
