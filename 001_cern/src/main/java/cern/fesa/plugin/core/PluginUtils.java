package cern.fesa.plugin.core;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.toolbars.EnvironmentSelectionToolbarContribution;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.internal.ui.wizards.ConfigureProjectWizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

/**
 * Helpers of the plug-in between workspace resources and documents. Layout of a project:
 * src/&lt;project&gt;.design or src/&lt;project&gt;.deploy, instances in src/test/&lt;FEC&gt;/.
 */
public final class PluginUtils
{
    private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(PluginUtils.class.getName());

    private PluginUtils()
    {
    }

    /**
     * Opens the file in the editor registered for its content type.
     */
    public static void openInEditor(IFile file, FileType type)
    {
        try
        {
            IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
        }
        catch (PartInitException e)
        {
            LOGGER.error("Could not open {} as {}", file.getName(), type, e);
        }
    }

    /**
     * True when the workspace has a project of that name, open or not.
     */
    public static boolean workspaceContainsProject(String name)
    {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists();
    }

    /**
     * The workspace file of the document, or null when the document is outside the workspace.
     */
    public static IFile convertFesaDocumentToIFile(FesaDocument doc)
    {
        return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(doc.getAbsolutePath()));
    }

    /**
     * Opens the team's "Share Project" wizard, where the Git repository type is chosen, for the
     * projects that are not null.
     */
    @SuppressWarnings("restriction")
    public static void openGitShareProjectWizard(IProject[] projects)
    {
        List<IProject> shared = new ArrayList<IProject>();
        for (IProject project : projects)
        {
            if (project != null)
            {
                shared.add(project);
            }
        }
        ConfigureProjectWizard.shareProjects(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                shared.toArray(new IProject[shared.size()]));
    }

    /**
     * The document of the file, or null when the file name is not one of a document.
     */
    public static FesaDocument toFesaDocument(IFile f)
    {
        if (!f.getName().matches(FesaDocument.FESA_DOCUMENT_EXTENSION_REGEX))
        {
            return null;
        }
        return new FesaDocument(f.getLocationURI());
    }

    /**
     * The deploy unit of the project that holds the instance.
     */
    public static FesaDocument getDeployUnitForInstance(FesaDocument instance)
    {
        File project = instance.getProjectPath();
        return new FesaDocument(new File(project, "src"), project.getName() + FesaDocument.DEPLOY_UNIT_EXTENSION);
    }

    /**
     * True when the FESA version of one of the files is a DEV version. A file that cannot be read
     * counts as not DEV.
     */
    public static boolean containsDEVversion(List<IFile> files)
    {
        for (IFile f : files)
        {
            try
            {
                if (new FesaDocument(f.getLocationURI()).read().getFesaVersion().isDev())
                {
                    return true;
                }
            }
            catch (FesaException e)
            {
                LOGGER.error("Could not read the FESA version of {}", f.getName(), e);
            }
        }
        return false;
    }

    /**
     * The workspace file of the document.
     */
    public static IFile getIFile(FesaDocument doc) throws FesaException
    {
        return getIFile(doc.getAbsolutePath());
    }

    /**
     * The workspace file at the absolute path.
     */
    public static IFile getIFile(String absolutePath) throws FesaException
    {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(absolutePath));
        if (file == null)
        {
            throw new FesaException(absolutePath + " is not in the workspace");
        }
        return file;
    }

    /**
     * The instance file src/test/&lt;fecName&gt;/&lt;instanceFileName&gt; of the deploy-unit project.
     */
    public static IFile getInstanceFile(String duProject, String fecName, String instanceFileName)
    {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(duProject).getFolder("src").getFolder("test").getFolder(fecName)
                .getFile(instanceFileName);
    }

    /**
     * The FEC of an instance file: the name of its folder src/test/&lt;FEC&gt;.
     */
    public static String getFecName(IFile instanceFile)
    {
        return instanceFile.getParent().getName();
    }

    /**
     * The main document of the project: its design if it has one, else its deploy unit.
     */
    public static FesaDocument getFesaDocumentFromProject(IProject p)
    {
        IFile design = getMainFile(p, FesaDocument.DESIGN_CLASS_EXTENSION);
        IFile main = design.exists() ? design : getMainFile(p, FesaDocument.DEPLOY_UNIT_EXTENSION);
        return new FesaDocument(main.getLocationURI());
    }

    /**
     * The document src/&lt;project&gt;&lt;extension&gt; of the project, which may not exist.
     *
     * @param extension the document extension, with its dot
     */
    public static IFile getMainFile(IProject p, String extension)
    {
        return p.getFolder("src").getFile(p.getName() + extension);
    }

    /**
     * The entity of the project's main document, or null when it cannot be read.
     */
    public static FesaEntity getFesaEntityFromProject(IProject p)
    {
        FesaDocument document = getFesaDocumentFromProject(p);
        try
        {
            return document.read();
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not read {}", document.getName(), e);
            return null;
        }
    }

    /**
     * Makes the workspace see what was written on disk below the directory.
     */
    public static void refreshDirectory(File dir) throws CoreException
    {
        for (IContainer container : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(dir.toURI()))
        {
            container.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
    }

    /**
     * Shows the release environment that has just been set in the toolbar's environment combo.
     */
    public static void adaptGUISettingsPerEnvironment(ReleaseEnvironment env)
    {
        EnvironmentSelectionToolbarContribution.updateEnvironmentSelectionCombo();
    }

    /**
     * Opens the URL in the internal web browser editor (one editor for every call), with the title
     * on its tab.
     */
    public static void openUrl(String url, String title)
    {
        try
        {
            WebBrowserEditorInput input = new WebBrowserEditorInput(new URL(url),
                    IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR, Activator.PLUGIN_ID + ".browser");
            input.setName(title);
            WebBrowserEditor.open(input);
        }
        catch (MalformedURLException e)
        {
            LOGGER.error("Could not open {}", url, e);
        }
    }
}
