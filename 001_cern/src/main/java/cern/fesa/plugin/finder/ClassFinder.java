package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Looks up class designs in the workspace (a service). The class C is the document of the project
 * C; the boolean of the look-ups tells whether only open projects count.
 */
public class ClassFinder
{
    public static DesignClass readClassFile(IFile designFile) throws FesaException
    {
        FesaEntity entity = new FesaDocument(designFile.getLocation().toFile()).read();
        if (!(entity instanceof DesignClass))
        {
            throw new FesaException(designFile.getName() + " is not a class design");
        }
        return (DesignClass) entity;
    }

    /**
     * @return the design of the class, or null when the workspace has none
     */
    public IFile findDesignClassByName(String className, boolean onlyOpenProjects)
    {
        return ProjectFiles.mainFile(className, FesaDocument.DESIGN_CLASS_EXTENSION, onlyOpenProjects);
    }

    /**
     * @return the designs in the workspace of the classes that the deploy unit uses
     */
    public Set<IFile> findDesignClassesForDeployUnit(DeployUnit du, boolean onlyOpenProjects) throws FesaException
    {
        Set<IFile> designs = new LinkedHashSet<IFile>();
        for (DesignClassHeader header : du.getClasses())
        {
            IFile design = findDesignClassByName(header.getName(), onlyOpenProjects);
            if (design != null)
            {
                designs.add(design);
            }
        }
        return designs;
    }

    /**
     * @throws FesaException when the deploy unit is not in the workspace
     */
    public Set<IFile> findDesignClassesByDeployUnitName(String duName, boolean onlyOpenProjects) throws FesaException
    {
        IFile du = ProjectFiles.mainFile(duName, FesaDocument.DEPLOY_UNIT_EXTENSION, onlyOpenProjects);
        if (du == null)
        {
            throw new FesaException("Deploy-unit " + duName + " is not in the workspace");
        }
        return findDesignClassesForDeployUnit(DeployUnitFinder.readDeployUnitFile(du), onlyOpenProjects);
    }
}
