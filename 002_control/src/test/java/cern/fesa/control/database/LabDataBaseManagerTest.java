/*
 * Drives the configuration-database jobs through DataBaseManager and LabDataBaseManager, fetched
 * from ServiceLocator before each test, against the server that ConfigDbStandIn starts once
 * beforehand. Each test writes small XML documents into a temporary workspace with the design,
 * deployUnit and instance builders below. It exports them in the order class, deploy unit,
 * instance, then checks the results in three places: in the workspace files, in
 * LabDataBaseManager's listings, or on the server itself through FesaDataManagementService and its
 * REST interface. The release database chosen with setReleaseDatabase stays set on the service
 * between calls, so a test that switches it sets the environment it needs before each step.
 */
package cern.fesa.control.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.database.LabDataBaseManager.DeviceConfiguration;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import de.gsi.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.gsi.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient;
import de.gsi.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration-database jobs through the wiring, against the stand-in server started
 * in-process; the device look-up reads the controls database that .ci/run loads into PostgreSQL.
 * Each test uses its own document names, as the server keeps what all tests sent.
 */
class LabDataBaseManagerTest
{
    /**
     * CPU name given to every export of a class or deploy unit; instances are exported without
     * one.
     */
    private static final String CPU = "x86_64";

    @TempDir
    File workspace;

    private DataBaseManager dataBase;

    private LabDataBaseManager labDataBase;

    @BeforeAll
    static void startConfigDb() throws IOException
    {
        // start only starts the server and sets the configdb.url.* properties on its first call in
        // the JVM, so they are in place before the services are fetched, and every test class
        // calling it shares one server and its data.
        ConfigDbStandIn.start();
    }

    @BeforeEach
    void services()
    {
        dataBase = ServiceLocator.getService(DataBaseManager.class);
        labDataBase = ServiceLocator.getService(LabDataBaseManager.class);
    }

    @Test
    void exportsClassDeployUnitAndInstanceAndWritesTheDeviceIdsBack() throws Exception
    {
        // The class and deploy unit are exported before the instance; a deploy unit whose class is
        // not yet in the database is refused, as a later test shows.
        FesaDocument instance = exportClassAndDeployUnit("Exp");
        assertTrue(dataBase.export(instance));

        InstantiationClass exported = (InstantiationClass) instance.read();
        // Exp_d1 was written without an ID, so a non-empty ID shows the export wrote an ID back
        // into the file, while Exp_d2 keeps the 99 it was written with.
        assertFalse(exported.getAnyDeviceElement("Exp_d1").getAttribute("ID").isEmpty());
        assertEquals("99", exported.getAnyDeviceElement("Exp_d2").getAttribute("ID"));
        // The unit is read straight from the development database by deploy-unit name and server
        // name, here ExpD and ExpD.fec1.
        assertTrue(service(DbEnvironment.DEV_GSI).extractInstantiationUnit("ExpD", "ExpD.fec1").contains("Exp_d1"));
    }

    @Test
    void refusesDevFrameworkVersions() throws Exception
    {
        // Version "7.4.0-DEV" makes the class export fail with a message naming the DEV version;
        // an instance carrying the same version is refused as well.
        FesaDocument design = write("Dev/src/Dev.design", design("Dev", "7.4.0-DEV"));
        assertTrue(assertThrows(FesaException.class, () -> dataBase.export(design, CPU)).getMessage()
                .contains("FESA version is DEV"));
        FesaDocument instance = write("DevD/src/test/fec1/DevD.instance", instance("DevD", "Dev", "7.4.0-DEV"));
        assertThrows(FesaException.class, () -> dataBase.export(instance));
    }

    @Test
    void refusesVersionsAlreadyInTheDatabaseAndDeployUnitsOfMissingClasses() throws Exception
    {
        // The deploy unit is exported while its class Again is not yet in the database, so the
        // export stops with "not in database".
        FesaDocument deployUnit = write("AgainD/src/AgainD.deploy", deployUnit("AgainD", "Again"));
        assertTrue(assertThrows(FesaException.class, () -> dataBase.export(deployUnit, CPU)).getMessage()
                .contains("not in database"));

        FesaDocument design = write("Again/src/Again.design", design("Again", "7.3.0"));
        // The first export of class Again 1.0.0 succeeds; exporting the same version again is
        // refused.
        assertTrue(dataBase.export(design, CPU));
        assertTrue(assertThrows(FesaException.class, () -> dataBase.export(design, CPU)).getMessage()
                .contains("already in the database"));
    }

    @Test
    void exportsTheSubsetsWhenTheClassDefinesThem() throws Exception
    {
        // A subset SubA is inserted just before the closing equipment-model tag; the file is
        // written first, so exportClassAndDeployUnit finds it existing and exports it unchanged.
        FesaDocument design = write("Sub/src/Sub.design", design("Sub", "7.3.0").replace("</equipment-model>",
                "<interface><subset-interfaces><subset name='SubA'/></subset-interfaces></interface></equipment-model>"));
        FesaDocument instance = exportClassAndDeployUnit("Sub");
        assertTrue(dataBase.export(instance));

        // The listing reads the class, then its subset, whose row replaces the class's (the same version)
        assertEquals("SubA", labDataBase.listFESADesignsInDB(design).get("1.0.0").getName());
        // The REST answers are matched on quoted names, so these checks pass only if the server
        // returns "SubD" and "Sub_d1" as string values.
        assertTrue(restRead("/deploy-unit/SubD").contains("\"SubD\""));
        assertTrue(restRead("/instance-unit/SubD/fec1/device").contains("\"Sub_d1\""));
        assertFalse(((InstantiationClass) instance.read()).getAnyDeviceElement("Sub_d1").getAttribute("ID").isEmpty());
    }

    @Test
    void exportsEachPreparedSubsetAsItsOwnKind() throws Exception
    {
        FesaDocument design = write("Skip/src/Skip.design", design("Skip", "7.3.0"));
        assertTrue(dataBase.export(design, CPU));
        FesaDocument deployUnit = write("SkipD/subset/SkipD.deploysubset", deployUnit("SkipD", "Skip"));
        // Gone.subset is never written, so exportAllSubsets gets one missing file next to the
        // prepared deploy-unit subset; it still returns true and SkipD reaches the database.
        FesaDocument missing = new FesaDocument(new File(workspace, "SkipD/subset/Gone.subset"));

        assertTrue(labDataBase.exportAllSubsets(design, List.of(missing, deployUnit), CPU));

        assertTrue(restRead("/deploy-unit/SkipD").contains("\"SkipD\""));
    }

    @Test
    void removesInstantiationUnitsExceptInProduction() throws Exception
    {
        dataBase.export(exportClassAndDeployUnit("Rem"));

        // With production selected, removeInstantiationUnit leaves the unit in place: it is still
        // readable from the development database afterwards.
        dataBase.setReleaseDatabase("PRO_GSI");
        labDataBase.removeInstantiationUnit("RemD.fec1");
        assertNotNull(service(DbEnvironment.DEV_GSI).extractInstantiationUnit("RemD", "RemD.fec1"));

        dataBase.setReleaseDatabase("DEV_GSI");
        labDataBase.removeInstantiationUnit("RemD.fec1");
        // Once development is selected, the removal takes effect and reading the unit back throws
        // IOException.
        assertThrows(IOException.class,
                () -> service(DbEnvironment.DEV_GSI).extractInstantiationUnit("RemD", "RemD.fec1"));
    }

    @Test
    void removesDeviceIdsFromAnInstanceFile() throws Exception
    {
        // The written instance puts ID='99' on Ids_d2, so the file holds "ID=" before the call.
        FesaDocument instance = write("IdsD/src/test/fec1/IdsD.instance", instance("Ids", "Ids", "7.3.0"));

        LabDataBaseManager.removeDeviceInstanceIDs(instance);

        // The check runs on the raw file text, so no ID attribute of any device may remain.
        assertFalse(Files.readString(instance.toPath()).contains("ID="));
    }

    @Test
    void switchesTheReleaseDatabaseByEnvironmentName() throws Exception
    {
        FesaDocument design = write("Env/src/Env.design", design("Env", "7.3.0"));
        // The class goes only into the integration database, so the listing finds one version
        // there and none in development.
        dataBase.setReleaseDatabase("INT_GSI");
        dataBase.export(design, CPU);
        assertEquals(1, labDataBase.listFESADesignsInDB(design).size());

        dataBase.setReleaseDatabase("DEV_GSI");
        assertTrue(labDataBase.listFESADesignsInDB(design).isEmpty());
        // An unknown name selects the development database
        dataBase.setReleaseDatabase("INT_GSI");
        // Integration is selected first, so if the unknown name were ignored the one integration
        // entry would still be listed; an empty listing shows development was chosen.
        dataBase.setReleaseDatabase("NO_SUCH_DATABASE");
        assertTrue(labDataBase.listFESADesignsInDB(design).isEmpty());
    }

    @Test
    void listsDesignsAndDevicesHeldInTheDatabase() throws Exception
    {
        FesaDocument instance = exportClassAndDeployUnit("Lst");
        dataBase.export(instance);

        // listFESADesignsInDB returns a map keyed by version text; the builders write every
        // document as 1.0.0, so that is the key read here, for the class file and for the
        // deploy-unit file.
        LabDataBaseManager.DesignInfo design = labDataBase
                .listFESADesignsInDB(new FesaDocument(new File(workspace, "Lst/src/Lst.design"))).get("1.0.0");
        assertEquals("7.3.0", design.getFesaVersion().toString());
        assertNotNull(labDataBase.listFESADesignsInDB(new FesaDocument(new File(workspace, "LstD/src/LstD.deploy")))
                .get("1.0.0"));

        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger(LabDataBaseManager.class.getName());
        // The device table is only logged: the filter keeps every record and collects its text
        logger.setFilter(record -> log.add(record.getMessage()));
        try
        {
            labDataBase.listFESADeviceInformationInDB((InstantiationClass) instance.read());
        }
        finally
        {
            logger.setFilter(null);
        }
        // The row for Lst_d2 must start with its name and carry its ID 99 and its accelerator
        // SIS18, both taken from the instance written by exportClassAndDeployUnit.
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Lst_d2") && line.contains("[99") && line.contains("SIS18")));
    }

    @Test
    void looksUpAcceleratorZoneAndTimingGroupOfADevice()
    {
        // gs01dx1 must be present in the controls database read by the look-up.
        DeviceConfiguration configuration = labDataBase.getDeviceConfigurationUpdate("gs01dx1");

        assertNotNull(configuration, "controls database not reachable (.ci/run starts it)");
        assertEquals("SIS18", configuration.getAccelerator());
        assertEquals("SIS18_RING", configuration.getAcceleratorZone());
        assertEquals("SIS18_RING#300", configuration.getTimingConfiguration());
        // An unknown device still yields a configuration object, with an empty accelerator.
        assertEquals("", labDataBase.getDeviceConfigurationUpdate("NO_SUCH_DEVICE").getAccelerator());
    }

    /**
     * Exports class prefix (written unless it is already) and deploy unit prefixD 1.0.0 in
     * Development and writes the instance prefixD.fec1 (devices prefix_d1 without ID, prefix_d2 with
     * ID 99).
     */
    private FesaDocument exportClassAndDeployUnit(String prefix) throws Exception
    {
        File design = new File(workspace, prefix + "/src/" + prefix + ".design");
        // An existing design is kept, so a test can write its own variant first, as the subset
        // test does.
        if (!design.exists())
        {
            write(prefix + "/src/" + prefix + ".design", design(prefix, "7.3.0"));
        }
        // Both exports must succeed; the instance is only written and not exported, so each caller
        // decides whether and how to export it.
        assertTrue(dataBase.export(new FesaDocument(design), CPU));
        String deployUnit = prefix + "D";
        assertTrue(dataBase.export(write(deployUnit + "/src/" + deployUnit + ".deploy", deployUnit(deployUnit, prefix)),
                CPU));
        return write(deployUnit + "/src/test/fec1/" + deployUnit + ".instance", instance(deployUnit, prefix, "7.3.0"));
    }

    private FesaDocument write(String path, String xml) throws IOException
    {
        return TestProjects.write(workspace, path, xml);
    }

    /**
     * Answer of the REST interface of the development database to base URL + path.
     */
    private static String restRead(String path) throws IOException
    {
        // The path is appended to the base URL of the development service, for example
        // "/deploy-unit/SubD".
        try (InputStream in = new URL(service(DbEnvironment.DEV_GSI).getBaseUrl() + path).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static FesaDataManagementService service(DbEnvironment env)
    {
        return FesaDataManagementClient.getInstance(env).getDataManagementService();
    }

    /**
     * The name and version 1.0.0 of a class or deploy unit.
     */
    private static String header(String kind, String name)
    {
        // header("class", "Exp") gives <class-name>Exp</class-name> followed by major 1, minor 0
        // and tiny 0, so every document written here has version 1.0.0.
        return "<" + kind + "-name>" + name + "</" + kind + "-name><" + kind + "-major-version>1</" + kind
                + "-major-version><" + kind + "-minor-version>0</" + kind + "-minor-version><" + kind
                + "-tiny-version>0</" + kind + "-tiny-version>";
    }

    private static String design(String name, String fesaVersion)
    {
        return "<equipment-model><information>" + header("class", name) + "<fesa-version>" + fesaVersion
                + "</fesa-version><description>test class</description></information></equipment-model>";
    }

    private static String deployUnit(String name, String className)
    {
        return "<deploy-unit><information>" + header("deploy-unit", name)
                + "<fesa-version>7.3.0</fesa-version></information><class>" + header("class", className)
                + "</class></deploy-unit>";
    }

    private static String instance(String deployUnit, String className, String fesaVersion)
    {
        // For deployUnit ExpD and className Exp this gives server name ExpD.fec1, a device Exp_d1
        // without ID, and Exp_d2 with ID 99 and accelerator SIS18.
        return "<instantiation-unit><information>" + header("deploy-unit", deployUnit) + "<fesa-version>" + fesaVersion
                + "</fesa-version><server-name>" + deployUnit + ".fec1</server-name><fec-name>fec1</fec-name>"
                + "</information><classes><" + className + "><device-instance name='" + className + "_d1'/>"
                + "<device-instance name='" + className + "_d2' ID='99'><configuration><accelerator value='SIS18'/>"
                + "</configuration></device-instance></" + className + "></classes></instantiation-unit>";
    }
}
