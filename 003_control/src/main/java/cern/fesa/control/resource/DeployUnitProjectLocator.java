package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Finds a deploy unit in the workspace at "&lt;du&gt;/src/&lt;du&gt;.deploy", and its instances at
 * "src/test/&lt;fec&gt;/*.instance" of its project.
 */
public class DeployUnitProjectLocator
{
    /**
     * @return the deploy unit of the workspace project, or null when there is none at that version
     */
    public static FesaDocument getLocalDeployUnit(File workspace, String deployUnitName, Version version)
        throws FesaException
    {
        File src = new File(new File(workspace, deployUnitName), "src");
        return ClassProjectLocator.atVersion(
            new FesaDocument(src, deployUnitName + FesaDocument.DEPLOY_UNIT_EXTENSION), version);
    }

    /**
     * @return the instance documents of the project by FEC name, both ordered by name
     */
    public static Map<String, List<FesaDocument>> getFecsInstances(File deployUnitProjectRoot)
    {
        Map<String, List<FesaDocument>> fecsInstances = new TreeMap<String, List<FesaDocument>>();
        File fecsFolder = new File(new File(deployUnitProjectRoot, "src"), "test");
        for (File fec : FileUtils.listDirectories(fecsFolder))
        {
            List<FesaDocument> instances = new ArrayList<FesaDocument>();
            File[] files = fec.listFiles((dir, name) -> name.endsWith(FesaDocument.INSTANTIATION_EXTENSION));
            for (File instance : new TreeSet<File>(List.of(files)))
            {
                instances.add(new FesaDocument(instance));
            }
            fecsInstances.put(fec.getName(), instances);
        }
        return fecsInstances;
    }

    /**
     * @return every instance document of the project, FEC by FEC, in name order
     */
    public static List<FesaDocument> getInstantiationClasses(File deployUnitProjectRoot)
    {
        List<FesaDocument> instances = new ArrayList<FesaDocument>();
        for (List<FesaDocument> fecInstances : getFecsInstances(deployUnitProjectRoot).values())
        {
            instances.addAll(fecInstances);
        }
        return instances;
    }
}
