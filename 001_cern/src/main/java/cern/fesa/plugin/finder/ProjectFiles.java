package cern.fesa.plugin.finder;

import cern.fesa.plugin.core.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The main documents of the workspace projects: a project named P holds its document at
 * "src/P.design" (class) or "src/P.deploy" (deploy unit).
 */
final class ProjectFiles
{
    private ProjectFiles()
    {
    }

    /**
     * @param extension the document extension, with its dot
     * @param onlyOpenProjects false to include closed projects, whose files are read from disk
     * @return the main document of that extension of every project that has one
     */
    static List<IFile> mainFiles(String extension, boolean onlyOpenProjects)
    {
        List<IFile> files = new ArrayList<IFile>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            IFile file = mainFile(project.getName(), extension, onlyOpenProjects);
            if (file != null)
            {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * @return the main document of the project, or null when the project or its document is absent
     */
    static IFile mainFile(String projectName, String extension, boolean onlyOpenProjects)
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (!project.exists() || (onlyOpenProjects && !project.isOpen()))
        {
            return null;
        }
        IFile file = PluginUtils.getMainFile(project, extension);
        return file.getLocation().toFile().isFile() ? file : null;
    }
}
