package cern.fesa.plugin.finder;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Looks up instance files ("src/test/&lt;fec&gt;/*.instance" of the open projects) in the workspace (a
 * service).
 */
public class InstanceFinder
{
    /**
     * @return the instance files whose deploy-unit name is the given one, wherever they are
     */
    public Set<IFile> findInstanceFilesByDeployUnitName(String duName) throws FesaException
    {
        Set<IFile> instances = new LinkedHashSet<IFile>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            if (project.isOpen())
            {
                for (FesaDocument instance : DeployUnitProjectLocator.getInstantiationClasses(project.getLocation().toFile()))
                {
                    if (((InstantiationClass) instance.read()).getDeployUnitName().equals(duName))
                    {
                        instances.add(PluginUtils.getIFile(instance));
                    }
                }
            }
        }
        return instances;
    }

    /**
     * @param instanceName the instance file name
     * @param duProject the deploy-unit project
     * @param fecName the FEC folder
     */
    public IFile findInstanceFileByName(String instanceName, String duProject, String fecName) throws FesaException
    {
        IFile instance = PluginUtils.getInstanceFile(duProject, fecName, instanceName);
        if (!instance.exists())
        {
            throw new FesaException("Instance file " + instance.getFullPath() + " is not in the workspace");
        }
        return instance;
    }
}
