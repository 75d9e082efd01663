package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Looks up deploy units in the workspace (a service). The deploy unit D is the document of the
 * project D; the boolean of the look-ups tells whether only open projects count.
 */
public class DeployUnitFinder
{
    public static DeployUnit readDeployUnitFile(IFile deployFile) throws FesaException
    {
        FesaEntity entity = new FesaDocument(deployFile.getLocation().toFile()).read();
        if (!(entity instanceof DeployUnit))
        {
            throw new FesaException(deployFile.getName() + " is not a deploy-unit");
        }
        return (DeployUnit) entity;
    }

    /**
     * @return the deploy unit, or null when the workspace has none of that name
     */
    public IFile findDeployUnitByName(String duName, boolean onlyOpenProjects)
    {
        return ProjectFiles.mainFile(duName, FesaDocument.DEPLOY_UNIT_EXTENSION, onlyOpenProjects);
    }

    /**
     * @return the deploy units of the workspace that use the class
     */
    public Set<IFile> findDeployUnitsByClassName(String className, boolean onlyOpenProjects) throws FesaException
    {
        Set<IFile> dus = new LinkedHashSet<IFile>();
        for (IFile du : ProjectFiles.mainFiles(FesaDocument.DEPLOY_UNIT_EXTENSION, onlyOpenProjects))
        {
            if (readDeployUnitFile(du).getClassHeader(className) != null)
            {
                dus.add(du);
            }
        }
        return dus;
    }

    public Set<IFile> findDeployUnitsForClass(DesignClass design, boolean onlyOpenProjects) throws FesaException
    {
        return findDeployUnitsByClassName(design.getName(), onlyOpenProjects);
    }
}
