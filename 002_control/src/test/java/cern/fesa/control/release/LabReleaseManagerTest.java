/*
 * Runs the release, upload and export-with-dependencies jobs of LabReleaseManager against the
 * server started by ConfigDbStandIn. Before the services start, a one-time setup points the
 * release settings at that server, at a new release folder below target/ and at a copy of a
 * deployment-system registry. Each test builds projects and FECs with TestProjects and
 * InstantiationManager, releases or exports them, then checks files in the release folder, the
 * database through LabReleaseDBInfos and the registry through DSConfigurationXMLAPI. Releasing a
 * deploy unit or instance assumes its class is released and its FEC created first, which each test
 * does in that order.
 */
package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.database.ConfigDbStandIn;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.helpers.FEC;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The release, upload and export-with-dependencies jobs through the wiring: the configuration
 * database stand-in answers the release-database reads and takes the uploads, the deployment-system
 * registry is a copy of the framework stand-in's, and releases go to a folder below target/. Each
 * test uses its own project names, as the server keeps what all tests sent.
 */
class LabReleaseManagerTest
{
    /**
     * CPU name passed to each release; class and deploy-unit builds are placed under build/x86_64.
     */
    private static final String CPU = "x86_64";

    private static final String TIMING_NETWORK = "Timing network";

    /**
     * Data folder of the configuration-database server; uploads end up as files below it.
     */
    private static Path configDbData;

    private static File releaseFolder;

    @TempDir
    File workspace;

    private LabReleaseManager releaseManager;

    /**
     * Points the settings at the stand-ins before the services start.
     */
    @BeforeAll
    static void standIns() throws IOException
    {
        // start returns the same folder on every call, so this class and LabDataBaseManagerTest
        // share one server.
        configDbData = ConfigDbStandIn.start();
        String configDb = System.getProperty("configdb.url.DEV_GSI");
        // The release database is the development database URL plus a trailing slash.
        System.setProperty("release.database.url", configDb + "/");
        System.setProperty("release.webdav.documentation.url", configDb.replace("dev_gsi", "dav/fesa/classes/"));
        Path folder = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "release");
        releaseFolder = folder.toFile();
        System.setProperty("release.location", releaseFolder.getAbsolutePath());
        // Source and binary releases go into the same temporary folder.
        System.setProperty("release.binary.location", releaseFolder.getAbsolutePath());
        Path registry = folder.resolve("db_structure.xml");
        // Copying the registry lets releases change this copy instead of the file in the stubs
        // folder.
        Files.copy(Paths.get("../stubs/framework/binary-repository/db_structure.xml"), registry);
        System.setProperty("release.deployment.registry", registry.toString());
    }

    @BeforeEach
    void releaseManager()
    {
        // The cast gives access to LabReleaseManager methods that ReleaseManager does not declare.
        releaseManager = (LabReleaseManager) ServiceLocator.getService(ReleaseManager.class);
    }

    @Test
    void releasesAClassADeployUnitAndAnInstanceForACpu() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Rel");
        FesaDocument design = new FesaDocument(new File(workspace, "Rel/src/Rel.design"));
        // The class version read here makes up part of each release path checked below.
        Version version = design.read().getVersion();
        File fec = ServiceLocator.getService(InstantiationManager.class).createFec(deployUnit, "fec1",
                Map.of(TIMING_NETWORK, "SIS"));

        // A class release creates fesa-class/<class>/<version> holding the source, generated XML
        // and the build output for the CPU.
        releaseManager.release(design, CPU);

        File classRelease = new File(releaseFolder, "fesa-class/Rel/" + version);
        assertTrue(new File(classRelease, "src/Rel.design").exists());
        assertTrue(new File(classRelease, "generated/xml/scheduling-view.xml").exists());
        // the release build's output
        assertTrue(Files.readString(new File(classRelease, "build/x86_64/Rel").toPath()).contains("CLASS_DEPS=PRO"));
        assertTrue(releaseManager.isReleased("Rel", version, ProjectType.CLASS_PROJECT, CPU));
        assertTrue(LabReleaseDBInfos.isClassInDB("Rel", version.toString()));

        // The deploy-unit release registers it on fec1 in the copied registry, which
        // readFECconfiguration reads back below.
        releaseManager.release(deployUnit, CPU, "", "fec1", false, false, null, true);

        assertTrue(new File(releaseFolder, "fesa-deploy-unit/Rel_DU/" + version + "/build/x86_64/Rel_DU").exists());
        assertTrue(LabReleaseDBInfos.isDUInDB("Rel_DU", version.toString()));
        FEC registered = DSConfigurationXMLAPI.readFECconfiguration("fec1");
        assertTrue(registered.getDeployUnits().containsValue("Rel_DU"));
        assertEquals("7.3.0", registered.getFesaVersion());
        assertEquals(DSConfigurationXMLAPI.STATE_DEVELOPMENT, registered.getState());
        assertEquals("true", registered.getUserComfort());

        FesaDocument instance = ServiceLocator.getService(InstantiationManager.class).createInstance(deployUnit, fec,
                "DeviceData_Rel_DU", null);
        // Instances are released below fesa-deploy-unit/fecs/<deploy unit>/<FEC>/ under their own
        // file name.
        releaseManager.release(instance, CPU);

        assertTrue(new File(releaseFolder, "fesa-deploy-unit/fecs/Rel_DU/fec1/DeviceData_Rel_DU.instance").exists());
        assertTrue(LabReleaseDBInfos.isInstanceInDB("Rel_DU", "fec1"));
    }

    @Test
    void refusesADevVersion() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Dev");
        FesaEntity entity = design.read();
        // The DEV version is written back to the file, as release reads the design from disk.
        entity.setFesaVersion(new Version("7.4.0-DEV"));
        design.write(entity);

        assertTrue(assertThrows(FesaException.class, () -> releaseManager.release(design, CPU)).getMessage()
                .startsWith("DEV versions may not be released"));
        // A refused release leaves no class folder behind.
        assertFalse(new File(releaseFolder, "fesa-class/Dev").exists());
    }

    @Test
    void releasesAgainOnlyAnUnchangedInterfaceAndNeverTwiceInProduction() throws Exception
    {
        FesaDocument design = TestProjects.classProject(workspace, "Chg");
        releaseManager.release(design, CPU);
        // the same interface: released again, the database already holds it
        releaseManager.release(design, CPU);

        ReleaseEnvironment development = releaseManager.getCurrentReleaseEnvironment();
        // The environment at index 3 of getReleaseEnvironments refuses a repeated release of the
        // same version; the finally block restores the previous environment for the rest of the
        // test.
        releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(3));
        try
        {
            assertTrue(assertThrows(FesaException.class, () -> releaseManager.release(design, CPU)).getMessage()
                    .endsWith("release a new version"));
        }
        finally
        {
            releaseManager.setCurrentReleaseEnvironment(development);
        }

        DesignClass changed = (DesignClass) design.read();
        // A setting property Voltage is added to the device interface, so the interface no longer
        // matches the released one.
        Element property = changed.getXmlDocument().createElement("setting-property");
        property.setAttribute("name", "Voltage");
        changed.getSingleElement(changed.getXmlDocument().getDocumentElement(), "interface/device-interface")
                .appendChild(property);
        design.write(changed);

        FesaException stopped = assertThrows(FesaException.class, () -> releaseManager.release(design, CPU));
        // The refusal lists the interface change, here "Property : Voltage added.".
        assertTrue(stopped.getMessage().contains("Property : Voltage added."));
    }

    @Test
    void uploadsAnHtmlFileToTheWebDavFolder() throws Exception
    {
        File html = new File(workspace, "docs/Up.html");
        html.getParentFile().mkdirs();
        Files.writeString(html.toPath(), "<html><body>Up</body></html>");

        // Uploading to the documentation location succeeds and the file arrives unchanged below
        // configDbData.
        assertTrue(releaseManager.upload2Server(html.getCanonicalPath(), releaseManager.getDocumentationLocation(),
                true));

        assertEquals("<html><body>Up</body></html>", Files.readString(configDbData.resolve("dav/fesa/classes/Up.html")));
        // Uploading to the plain development database URL returns false instead of throwing.
        assertFalse(releaseManager.upload2Server(html.getCanonicalPath(), System.getProperty("configdb.url.DEV_GSI")
                + "/", true));
    }

    @Test
    void exportsADeployUnitWithItsClassAndInstancesForEachFec() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Exa");
        InstantiationManager instantiation = ServiceLocator.getService(InstantiationManager.class);
        File fec1 = instantiation.createFec(deployUnit, "fec1", Map.of(TIMING_NETWORK, "SIS"));
        // Two FECs, each with its own instance, so each export below has an instance to send.
        File fec2 = instantiation.createFec(deployUnit, "fec2", Map.of(TIMING_NETWORK, "SIS"));
        SynchronizerFactory.getInstance().getSynchronizer(TestProjects.FESA_VERSION).synchronize(deployUnit);
        instantiation.createInstance(deployUnit, fec1, "DeviceData_Exa_DU", null);
        instantiation.createInstance(deployUnit, fec2, "DeviceData_Exa_DU", null);
        String version = deployUnit.read().getVersion().toString();

        for (String fec : new String[] { "fec1", "fec2" })
        {
            // Each call exports the class and the deploy unit along with the instance of the given
            // FEC, as the database checks below show.
            assertTrue(releaseManager.exportAllToDatabase(deployUnit, fec));
        }

        assertTrue(LabReleaseDBInfos.isClassInDB("Exa", version));
        assertTrue(LabReleaseDBInfos.isDUInDB("Exa_DU", version));
        assertTrue(LabReleaseDBInfos.isInstanceInDB("Exa_DU", "fec1"));
        assertTrue(LabReleaseDBInfos.isInstanceInDB("Exa_DU", "fec2"));
        // No fec3 was created, so there is no instance to export and the call returns false.
        assertFalse(releaseManager.exportAllToDatabase(deployUnit, "fec3"));
    }

    @Test
    void exportsAnInstanceItself() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Exi");
        InstantiationManager instantiation = ServiceLocator.getService(InstantiationManager.class);
        File fec = instantiation.createFec(deployUnit, "fec1", Map.of(TIMING_NETWORK, "SIS"));
        SynchronizerFactory.getInstance().getSynchronizer(TestProjects.FESA_VERSION).synchronize(deployUnit);

        // The instance itself can be the starting document, in place of its deploy unit.
        assertTrue(releaseManager.exportAllToDatabase(instantiation.createInstance(deployUnit, fec, "DeviceData_Exi_DU", null), "fec1"));

        assertTrue(LabReleaseDBInfos.isInstanceInDB("Exi_DU", "fec1"));
    }
}
