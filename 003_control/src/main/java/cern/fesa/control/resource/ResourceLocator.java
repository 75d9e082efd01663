package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Finds the files of the framework installation. Below its root: "fesa/&lt;version&gt;" per framework
 * version, "cpu/&lt;cpu&gt;" per CPU, "migration" for the migration scripts, "codegen-core" and
 * "codegen" for the standalone code generators.
 */
public class ResourceLocator
{
    /** Kinds of resource; each is a folder of the same name, lower case, in a version's parts. */
    public enum ResourceType
    {
        XML
    }

    private static final String MODEL = "fesa-model-gsi";

    private static final String CODEGEN_CORE = "fesa-codegen-core";

    private static ResourceLocator instance;

    private File frameworkRoot;

    /**
     * @return the resource locator of the services
     */
    public static ResourceLocator getInstance()
    {
        if (instance == null)
        {
            instance = ServiceLocator.getService(ResourceLocator.class);
        }
        return instance;
    }

    /** The root folder of the framework installation. */
    public void setFrameworkRoot(String frameworkRoot)
    {
        this.frameworkRoot = new File(frameworkRoot);
    }

    protected File getFrameworkRoot()
    {
        return frameworkRoot;
    }

    /** The folder holding one folder per framework version. */
    public String getFrameworkLocation()
    {
        return new File(frameworkRoot, "fesa").getPath();
    }

    public List<File> getAllFrameworkLocations()
    {
        return Collections.singletonList(new File(getFrameworkLocation()));
    }

    /** The installation is the only framework location, so none of them is a local build. */
    public boolean hasLocalBaseResourcesLocation()
    {
        return false;
    }

    /** The model resource folders of every framework version. */
    public List<String> getBaseResourcesLocationList()
    {
        List<String> locations = new ArrayList<String>();
        for (File version : FileUtils.listDirectories(new File(getFrameworkLocation())))
        {
            locations.add(new File(version, MODEL + File.separator + "xml").getPath());
        }
        return locations;
    }

    /**
     * @throws FesaException when the version has no such resource
     */
    public File getModelResource(String relativePath, Version fesaVersion, ResourceType type) throws FesaException
    {
        File resource = getResource(MODEL, relativePath, fesaVersion, type);
        if (!resource.exists())
        {
            throw new FesaException("Resource not found: " + resource);
        }
        return resource;
    }

    public File getCodegenCoreResource(String relativePath, Version fesaVersion, ResourceType type)
    {
        return getResource(CODEGEN_CORE, relativePath, fesaVersion, type);
    }

    private File getResource(String part, String relativePath, Version fesaVersion, ResourceType type)
    {
        File folder = new File(getFrameworkLocation(), fesaVersion + File.separator + part + File.separator
                + type.name().toLowerCase());
        return new File(folder, relativePath);
    }

    /**
     * @throws NoSuchElementException when the version has no design schema
     */
    public File getDesignClassSchema(Version fesaVersion)
    {
        return getSchema("design/design-gsi.xsd", fesaVersion);
    }

    /**
     * @throws NoSuchElementException when the version has no deploy-unit schema
     */
    public File getDeployUnitSchema(Version fesaVersion)
    {
        return getSchema("deployment/deployment-gsi.xsd", fesaVersion);
    }

    /**
     * @throws NoSuchElementException when the version has no documentation schema
     */
    public File getDocumentationClassSchema(Version fesaVersion)
    {
        return getSchema("documentation/documentation-gsi.xsd", fesaVersion);
    }

    private File getSchema(String relativePath, Version fesaVersion)
    {
        try
        {
            return getModelResource(relativePath, fesaVersion, ResourceType.XML);
        }
        catch (FesaException e)
        {
            throw new NoSuchElementException(e.getMessage());
        }
    }

    /** The code generator jar of the framework version, holding its Synchronizer. */
    public File getPluginLib(Version fesaVersion)
    {
        return new File(getFrameworkLocation(), fesaVersion + File.separator + "lib" + File.separator
                + "fesa-codegen.jar");
    }

    public File getMigrationResource(String script)
    {
        return new File(new File(frameworkRoot, "migration"), script);
    }

    /**
     * @return the folder holding one folder per framework version built for the CPU
     * @throws FesaException when the installation has no folder for the CPU
     */
    public File getCpuFrameworkLocation(String cpu) throws FesaException
    {
        File location = new File(new File(frameworkRoot, "cpu"), cpu);
        if (!location.isDirectory())
        {
            throw new FesaException("No framework built for CPU " + cpu);
        }
        return location;
    }

    public List<File> getAllCodegenCoreStandaloneLocations()
    {
        return Collections.singletonList(new File(frameworkRoot, "codegen-core"));
    }

    public List<File> getAllCodegenStandaloneLocations()
    {
        return Collections.singletonList(new File(frameworkRoot, "codegen"));
    }
}
