package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.build.DependencyTree;
import cern.fesa.control.configuration.LabConstants;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.deploymentSystem.FECConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FESAversions;
import cern.fesa.control.deploymentSystem.helpers.FECconfigResult;
import cern.fesa.control.deploymentSystem.helpers.Misc;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * The lab's release. A class or deploy unit goes through, in this order: the interface check
 * against its released version (classes), the release-database reads, the build, the
 * deployment-system registry (deploy units), the delivery into the binary location and the export
 * to the configuration database. An instance is recorded on its FEC in the registry, delivered into
 * the FEC folder of the release location and exported.
 * <p>
 * A release folder mirrors a project: {@code <binary location>/fesa-class/<name>/<version>/} holds
 * {@code src/<name>.design}, {@code generated/xml/} and the build output {@code build/<cpu>/} of each
 * CPU released, so one folder serves every CPU (likewise {@code fesa-deploy-unit/} for deploy units).
 */
public class LabReleaseManager extends DefaultReleaseManager
{
    private static final ILogger LOGGER = LoggingManager.getLogger(LabReleaseManager.class.getName());

    /** The CPU that documents are exported with outside a release, as the export jobs do. */
    private static final String EXPORT_CPU = LabConstants.CPU_64BIT;

    private static final String USER_COMFORT = "userComfort";

    private static final String FECS_FOLDER = "fecs";

    private boolean skipSynchronization;

    private boolean skipBuild;

    private boolean dbExport = true;

    private String documentationLocation;

    /**
     * @param releaseDatabaseUrl base URL of the release database's REST reads, ending with '/'
     */
    public void setReleaseDatabaseUrl(String releaseDatabaseUrl)
    {
        LabReleaseDBInfos.setBaseUrl(releaseDatabaseUrl);
    }

    /**
     * @param registry the deployment system's registry file (db_structure.xml)
     */
    public void setDeploymentSystemRegistry(String registry)
    {
        DSConfigurationXMLAPI.setDbFile(registry);
    }

    /**
     * @param fecConfigurationBase the deployment system's file of FEC configuration choices
     *            (fec_configuration_base.xml)
     */
    public void setFecConfigurationBase(String fecConfigurationBase)
    {
        FECConfigurationXMLAPI.setDbFile(fecConfigurationBase);
    }

    /**
     * @return the WebDAV folder (URL ending with '/') that class documentation is uploaded to
     */
    public String getDocumentationLocation()
    {
        return documentationLocation;
    }

    public void setDocumentationLocation(String documentationLocation)
    {
        this.documentationLocation = documentationLocation;
    }

    /**
     * When set, the build runs make without generating the code first.
     */
    @Override
    public void setSkipSynchronization(boolean skip)
    {
        this.skipSynchronization = skip;
    }

    @Override
    public void setSkipBuild(boolean skip)
    {
        this.skipBuild = skip;
    }

    /**
     * @param dbExport whether a release exports its document to the configuration database (the
     *            default)
     */
    @Override
    public void setDBExport(boolean dbExport)
    {
        this.dbExport = dbExport;
    }

    @Override
    public File getClassBinaryLocation(String cpu)
    {
        return new File(getClassBinaryPath());
    }

    @Override
    public File getDeployUnitBinaryLocation(String cpu)
    {
        return new File(getDeployUnitBinaryPath());
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException
    {
        release(fesaDocument, cpu, "", Collections.<String> emptyList(), false, false, null, false);
    }

    /**
     * @param fec the FEC a deploy unit is configured on in the registry, may be null
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage,
            boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
            throws FesaException
    {
        release(fesaDocument, cpu, buildArguments, fec == null ? Collections.<String> emptyList()
                : Collections.singletonList(fec), RTusage, useCustomTimingScript, customTimingScriptPath,
                useComfortFunctions);
    }

    /**
     * Of the options only the FECs and the comfort functions (the FEC configuration in the registry)
     * are used; an instance is released on the FEC of its folder.
     */
    @Override
    public void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs,
            boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath,
            boolean useComfortFunctions) throws FesaException
    {
        FesaEntity entity = fesaDocument.read();
        if (entity.getFesaVersion().isDev())
        {
            throw new FesaException("DEV versions may not be released: " + fesaDocument.getName() + " is for FESA "
                    + entity.getFesaVersion());
        }
        if (fesaDocument.isInstantiationClass())
        {
            releaseInstance(fesaDocument, (InstantiationClass) entity, useComfortFunctions);
            return;
        }
        if (fesaDocument.isDesignClass())
        {
            checkInterface(fesaDocument, entity);
        }
        boolean inReleaseDatabase = readReleaseDatabase(fesaDocument, entity);
        if (!skipBuild)
        {
            BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
            if (skipSynchronization)
            {
                buildManager.build(fesaDocument.getProjectPath(), cpu);
            }
            else
            {
                buildManager.synchronizeAndBuild(fesaDocument, cpu, false);
            }
            // the release build
            super.release(fesaDocument, cpu, buildArguments, String.join(",", fecs), RTusage,
                    useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
        }
        boolean copyBinary = true;
        if (fesaDocument.isDeployUnit())
        {
            copyBinary = registerDeployUnit(entity, fecs, useComfortFunctions);
        }
        if (copyBinary)
        {
            deliver(fesaDocument, entity, cpu);
        }
        else
        {
            LOGGER.info("{} {} is registered already; its delivered binary is kept", entity.getName(),
                    entity.getVersion());
        }
        if (dbExport && !inReleaseDatabase)
        {
            ServiceLocator.getService(DataBaseManager.class).export(fesaDocument, cpu);
        }
        LOGGER.info("{} {} released for CPU {}", entity.getName(), entity.getVersion(), cpu);
    }

    /**
     * Exports the workspace documents of the dependencies, then the document, skipping those the
     * release database holds already; for a deploy unit then the instances of the FEC. An instance
     * is exported itself.
     */
    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC)
    {
        DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
        try
        {
            if (fesaDocument.isInstantiationClass())
            {
                return dataBaseManager.export(fesaDocument);
            }
            for (FesaDocument document : new DependencyTree(fesaDocument).getSortedProcessedDocuments())
            {
                FesaEntity entity = document.read();
                if (isInReleaseDatabase(document, entity))
                {
                    LOGGER.info("{} {} is in the database already", entity.getName(), entity.getVersion());
                }
                else
                {
                    dataBaseManager.export(document, EXPORT_CPU);
                }
            }
            if (fesaDocument.isDeployUnit())
            {
                List<FesaDocument> instances = DeployUnitProjectLocator.getFecsInstances(
                        fesaDocument.getProjectPath()).get(FEC);
                if (instances == null)
                {
                    throw new FesaException("Deploy unit " + fesaDocument.getName() + " has no FEC " + FEC);
                }
                for (FesaDocument instance : instances)
                {
                    dataBaseManager.export(instance);
                }
            }
            return true;
        }
        catch (FesaException e)
        {
            LOGGER.error("Could not export " + fesaDocument.getName() + " and its dependencies for FEC " + FEC, e);
            return false;
        }
    }

    /**
     * Puts the file with an HTTP PUT at serverUrl followed by the file name.
     * 
     * @param serverUrl the folder on the WebDAV server, ending with '/'
     * @param overwrite when false, a file of that name on the server is kept
     * @return whether the server took the file
     */
    public boolean upload2Server(String localPath, String serverUrl, boolean overwrite)
    {
        File file = new File(localPath);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + file.getName()).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            if (!overwrite)
            {
                connection.setRequestProperty("If-None-Match", "*");
            }
            try (OutputStream out = connection.getOutputStream())
            {
                Files.copy(file.toPath(), out);
            }
            int responseCode = connection.getResponseCode();
            LOGGER.debug("PUT {} to {}: {}", file, serverUrl, responseCode);
            return responseCode / 100 == 2;
        }
        catch (IOException e)
        {
            LOGGER.error("Could not upload " + localPath + " to " + serverUrl, e);
            return false;
        }
    }

    /**
     * Stops the release of a class whose released version (same name and version) has another
     * interface.
     */
    private void checkInterface(FesaDocument fesaDocument, FesaEntity entity) throws FesaException
    {
        FesaDocument released = ClassProjectLocator.getReleasedClass(entity.getName(), entity.getVersion());
        if (released == null)
        {
            return;
        }
        List<ReleaseProblem> problems = new ArrayList<ReleaseProblem>();
        boolean different = new DesignClassInterfaceChecker().isInterfaceDifferent(released, fesaDocument, problems);
        StringBuilder message = new StringBuilder();
        for (ReleaseProblem problem : problems)
        {
            message.append(System.lineSeparator()).append(problem.getMessage());
        }
        if (different)
        {
            throw new FesaException("The interface of " + entity.getName() + " " + entity.getVersion()
                    + " differs from the released one:" + message);
        }
        if (!problems.isEmpty())
        {
            LOGGER.warn("{} {} differs from the released one:{}", entity.getName(), entity.getVersion(), message);
        }
    }

    /**
     * A deploy unit's classes must be in the release database. In an operational environment
     * (Production, inUse) a name and version held there already is not released again.
     * 
     * @return whether the release database holds the document's name and version
     */
    private boolean readReleaseDatabase(FesaDocument fesaDocument, FesaEntity entity) throws FesaException
    {
        if (fesaDocument.isDeployUnit())
        {
            for (DesignClassHeader header : ((DeployUnit) entity).getClasses())
            {
                if (!LabReleaseDBInfos.isClassInDB(header.getName(), header.getVersion().toString()))
                {
                    throw new FesaException("Class " + header.getName() + " " + header.getVersion()
                            + " of deploy unit " + entity.getName() + " is not in the release database");
                }
            }
        }
        boolean inReleaseDatabase = isInReleaseDatabase(fesaDocument, entity);
        String environment = getCurrentReleaseEnvironment().getName();
        if (inReleaseDatabase && (LabConstants.STATE_PRODUCTION.equals(environment)
                || LabConstants.STATE_INUSE.equals(environment)))
        {
            throw new FesaException(entity.getName() + " " + entity.getVersion() + " is released in " + environment
                    + " already; release a new version");
        }
        return inReleaseDatabase;
    }

    private static boolean isInReleaseDatabase(FesaDocument fesaDocument, FesaEntity entity) throws FesaException
    {
        String version = entity.getVersion().toString();
        if (fesaDocument.isDeployUnit())
        {
            return LabReleaseDBInfos.isDUInDB(entity.getName(), version);
        }
        return LabReleaseDBInfos.isClassInDB(entity.getName(), version);
    }

    /**
     * Registers the deploy-unit package and configures it on the FECs.
     * 
     * @return whether its binary is to be delivered (see
     *         {@link DSConfigurationXMLAPI#insertDeployUnit(Document, DSDeployUnit)})
     */
    private boolean registerDeployUnit(FesaEntity deployUnit, List<String> fecs, boolean useComfortFunctions)
            throws FesaException
    {
        File registryFile = DSConfigurationXMLAPI.getOrCreateInfoFile();
        Document registry = readRegistry(registryFile);
        DSDeployUnit dsDeployUnit = new DSDeployUnit(deployUnit.getName(), deployUnit.getVersion().toString(),
                deployUnit.getFesaVersion().toString(), getRegistryState(), 0,
                String.valueOf(System.currentTimeMillis()));
        DSConfigResult result = DSConfigurationXMLAPI.insertDeployUnit(registry, dsDeployUnit);
        if (result == null)
        {
            throw new FesaException("Could not register " + deployUnit.getName() + " " + deployUnit.getVersion()
                    + " in the deployment system");
        }
        for (String fec : fecs)
        {
            configureFec(registry, fec, dsDeployUnit, useComfortFunctions);
        }
        writeRegistry(registryFile, registry);
        return result.isCopyBinary();
    }

    /**
     * Records the instance's deploy unit, which must be registered, on the instance's FEC,
     * delivers the instance into the FEC folder of the release location and exports it.
     */
    private void releaseInstance(FesaDocument fesaDocument, InstantiationClass instance, boolean useComfortFunctions)
            throws FesaException
    {
        String fec = fesaDocument.getParentFile().getName();
        String deployUnitName = instance.getDeployUnitName();
        String deployUnitVersion = instance.getDeployUnitVersion().toString();

        File registryFile = DSConfigurationXMLAPI.getOrCreateInfoFile();
        Document registry = readRegistry(registryFile);
        int id = DSConfigurationXMLAPI.getIDOfDeployUnit(registry, deployUnitName, deployUnitVersion);
        if (id == -1)
        {
            throw new FesaException("Deploy unit " + deployUnitName + " " + deployUnitVersion
                    + " of " + fesaDocument.getName() + " is not released");
        }
        configureFec(registry, fec, new DSDeployUnit(deployUnitName, deployUnitVersion,
                instance.getFesaVersion().toString(), getRegistryState(), id, String.valueOf(System
                        .currentTimeMillis())), useComfortFunctions);
        writeRegistry(registryFile, registry);

        File fecFolder = new File(getDeployUnitReleaseLocation(), FECS_FOLDER + File.separator + deployUnitName
                + File.separator + fec);
        copy(fesaDocument.toPath(), new File(fecFolder, fesaDocument.getName()).toPath());

        if (dbExport)
        {
            ServiceLocator.getService(DataBaseManager.class).export(fesaDocument);
        }
        LOGGER.info("{} released on FEC {}", fesaDocument.getName(), fec);
    }

    /**
     * Adds the deploy unit to a registered FEC, or registers the FEC with a configuration for the
     * deploy unit's framework version.
     */
    private void configureFec(Document registry, String fec, DSDeployUnit deployUnit, boolean useComfortFunctions)
            throws FesaException
    {
        DSConfigResult result;
        if (DSConfigurationXMLAPI.fecExists(registry, fec))
        {
            result = DSConfigurationXMLAPI.configureDeployUnitOnFEC(registry, fec, deployUnit.getName(),
                    deployUnit.getVersion());
        }
        else
        {
            String fesaVersion = deployUnit.getFesaVersion();
            FESAversions framework = FECConfigurationXMLAPI.getFESAVersions().stream()
                    .filter(v -> v.getFESAversion().equals(fesaVersion)).findFirst()
                    .orElseThrow(() -> new FesaException("The deployment system offers no FESA " + fesaVersion));
            int id = DSConfigurationXMLAPI.getIDOfDeployUnit(registry, deployUnit.getName(), deployUnit.getVersion());
            DSDeployUnit registered = new DSDeployUnit(deployUnit.getName(), deployUnit.getVersion(), fesaVersion,
                    deployUnit.getState(), id, deployUnit.getTimestamp());
            FECconfigResult configuration = new FECconfigResult(FECConfigurationXMLAPI.getOSImages().get(0),
                    FECConfigurationXMLAPI.getTimingVersions().get(0), framework, deployUnit.getState(), new Misc(
                            USER_COMFORT, useComfortFunctions, null, null, null), Collections.singleton(registered));
            result = DSConfigurationXMLAPI.insertFECconfiguration(registry, fec, configuration);
        }
        if (result == null)
        {
            throw new FesaException("Could not configure " + deployUnit.getName() + " on FEC " + fec
                    + " in the deployment system");
        }
    }

    private static Document readRegistry(File registryFile) throws FesaException
    {
        Document registry = DSConfigurationXMLAPI.getDocument(registryFile);
        if (registry == null)
        {
            throw new FesaException("Could not read the deployment-system registry " + registryFile);
        }
        return registry;
    }

    private static void writeRegistry(File registryFile, Document registry) throws FesaException
    {
        try
        {
            XmlUtils.writeDocument(registryFile, registry);
        }
        catch (TransformerException e)
        {
            throw new FesaException("Could not write the deployment-system registry " + registryFile, e);
        }
    }

    /**
     * @return the registry's state for the current release environment: Production and inUse as
     *         they are, the others development
     */
    private String getRegistryState()
    {
        String environment = getCurrentReleaseEnvironment().getName();
        if (LabConstants.STATE_PRODUCTION.equals(environment))
        {
            return DSConfigurationXMLAPI.STATE_PRODUCTION;
        }
        if (LabConstants.STATE_INUSE.equals(environment))
        {
            return DSConfigurationXMLAPI.STATE_INUSE;
        }
        return DSConfigurationXMLAPI.STATE_DEVELOPMENT;
    }

    /**
     * Copies the document, the generated XML (the views of a class that deploy units include) and
     * the build output for the CPU into the release folder of its name and version.
     */
    private void deliver(FesaDocument fesaDocument, FesaEntity entity, String cpu) throws FesaException
    {
        File location = fesaDocument.isDesignClass() ? getClassBinaryLocation(cpu) : getDeployUnitBinaryLocation(cpu);
        Path releaseFolder = new File(location, entity.getName() + File.separator + entity.getVersion()).toPath();
        copy(fesaDocument.toPath(), releaseFolder.resolve(LabConstants.SRC_FOLDER).resolve(fesaDocument.getName()));
        Path project = fesaDocument.getProjectPath().toPath();
        for (Path folder : new Path[] { Paths.get(LabConstants.GENERATED_FOLDER, LabConstants.XML_FOLDER),
                Paths.get(LabConstants.BUILD_FOLDER, cpu) })
        {
            copyFolder(project.resolve(folder), releaseFolder.resolve(folder));
        }
        LOGGER.info("{} {} delivered into {}", entity.getName(), entity.getVersion(), releaseFolder);
    }

    /**
     * Copies the files below the folder, if it exists.
     */
    private static void copyFolder(Path from, Path to) throws FesaException
    {
        if (!Files.isDirectory(from))
        {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from))
        {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        catch (IOException e)
        {
            throw new FesaException("Could not deliver " + from, e);
        }
        for (Path file : files)
        {
            copy(file, to.resolve(from.relativize(file)));
        }
    }

    private static void copy(Path from, Path to) throws FesaException
    {
        try
        {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new FesaException("Could not deliver " + from + " to " + to, e);
        }
    }
}
