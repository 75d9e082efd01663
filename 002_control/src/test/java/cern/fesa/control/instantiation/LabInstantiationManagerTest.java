/*
 * Exercises the InstantiationManager registered in ServiceLocator on a deploy-unit project built
 * by TestProjects. The first test lists the timing networks and creates a FEC on FAIR. It then
 * synchronizes the deploy unit and creates an instance, checks its header and that it validates,
 * copies it, and promotes it. The second test creates a FEC on network NONE and expects the timing
 * simulation file. Creating an instance needs the synchronizer run on the deploy unit first.
 */
package cern.fesa.control.instantiation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.validation.internal.MultiplexedDeviceRule;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FECs with their timing network, and instances in them, through the registered instantiation
 * manager; the instance schema comes from synchronizing the deploy unit.
 */
class LabInstantiationManagerTest
{
    /**
     * Key in the FEC configuration map under which the timing network is chosen.
     */
    private static final String TIMING_NETWORK = "Timing network";

    @TempDir
    File workspace;

    private final InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);

    @Test
    void createsAFecWithItsTimingNetworkAndInstancesInIt() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Inst");
        // getFecConfigs gives the allowed values for each key, here the five networks in this
        // order.
        assertArrayEquals(new String[] { "SIS", "ESR", "UNI", "FAIR", "NONE" },
                manager.getFecConfigs().get(TIMING_NETWORK));

        // The FEC folder is created as src/test/fec1 inside the deploy-unit project Inst_DU,
        // holding fec1Timing.xml with the chosen network.
        File fec = manager.createFec(deployUnit, "fec1", Map.of(TIMING_NETWORK, "FAIR"));

        assertEquals(new File(workspace, "Inst_DU/src/test/fec1"), fec);
        FecTiming timing = new FecTiming(XmlUtils.buildDocument(new File(fec, "fec1Timing.xml")));
        assertEquals("FAIR", timing.getTimingNetwork());
        // With a real network such as FAIR, no timing simulation file is written.
        assertFalse(new File(fec, "TimingSimulationConfig.xml").exists());

        // Synchronization has to run before createInstance, which reads the schema this step
        // produces.
        SynchronizerFactory.getInstance().getSynchronizer(TestProjects.FESA_VERSION).synchronize(deployUnit);
        // The last argument is the instance to copy from; null creates a new one, while the copy
        // below passes the instance just created.
        FesaDocument instance = manager.createInstance(deployUnit, fec, "DeviceData_Inst_DU", null);

        assertEquals(new File(fec, "DeviceData_Inst_DU.instance"), instance);
        InstantiationClass created = (InstantiationClass) instance.read();
        // The server name joins the deploy unit and the FEC, Inst_DU and fec1, with a dot.
        assertEquals("Inst_DU.fec1", created.getServerName());
        assertEquals("fec1", created.getFecName());
        assertEquals(TestProjects.FESA_VERSION, created.getFesaVersion());
        // Global instances are named with the prefix GD_.
        assertTrue(created.getGlobalInstanceElements().get(0).getAttribute("name").startsWith("GD_"));
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger(MultiplexedDeviceRule.class.getName());
        // The rule only logs a device it cannot read (no configuration with mainMuxCriterion and
        // cycleBound): the filter keeps every record and collects its text
        logger.setFilter(record -> log.add(record.getMessage()));
        try
        {
            assertFalse(Validator.containsError(new Validator().validate(instance, false)));
        }
        finally
        {
            logger.setFilter(null);
        }
        // An empty log shows every device was readable by the multiplexing rule, not merely that
        // no error was reported.
        assertEquals(List.of(), log);

        String device = created.getDeviceInstanceElements("Inst").get(0).getAttribute("name");
        InstantiationClass copy = (InstantiationClass) manager.createInstance(deployUnit, fec, "copy", instance).read();
        // Copying an instance renames each device with the suffix _new, so a device named D
        // becomes D_new.
        assertEquals(device + "_new", copy.getDeviceInstanceElements("Inst").get(0).getAttribute("name"));

        manager.promoteInstance(instance);
        // promoteInstance keeps the previous file beside it with the suffix .backup and leaves the
        // server name unchanged.
        assertTrue(new File(fec, "DeviceData_Inst_DU.instance.backup").exists());
        assertEquals("Inst_DU.fec1", ((InstantiationClass) instance.read()).getServerName());
    }

    @Test
    void simulatesTheTimingOfAFecWithoutNetwork() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Sim");

        File fec = manager.createFec(deployUnit, "fec2", Map.of(TIMING_NETWORK, "NONE"));

        // Network NONE makes createFec also write TimingSimulationConfig.xml.
        assertTrue(new File(fec, "TimingSimulationConfig.xml").exists());
    }
}
