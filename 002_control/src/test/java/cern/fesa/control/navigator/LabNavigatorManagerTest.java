/*
 * Checks the NavigatorManager registered in ServiceLocator in two steps. prepare packs an
 * instance, its design and a server.properties file into a zip in the FEC folder, and launch
 * starts the explorer program on that zip. The launch helper reads the arguments and the received
 * file that the program writes into a log, so prepare must come before launch. The second test
 * repeats this in a workspace path containing a space, then runs a DefaultNavigatorManager pointed
 * at the same program location.
 */
package cern.fesa.control.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Explorer of an instance: the zip prepared beside the instance, then the explorer stand-in started
 * with it and the arguments of the release environment (Development), also from a workspace whose
 * path holds a space; and the generic navigator.
 */
class LabNavigatorManagerTest
{
    @TempDir
    File workspace;

    @Test
    void preparesTheZipAndLaunchesTheExplorerOnIt() throws Exception
    {
        FesaDocument deployUnit = TestProjects.deployUnitProject(workspace, "Nav");
        InstantiationManager instantiation = ServiceLocator.getService(InstantiationManager.class);
        // An empty map chooses no timing network, yet server.properties below holds SIS as
        // tgmNetworkName.
        File fec = instantiation.createFec(deployUnit, "fec1", Map.of());
        SynchronizerFactory.getInstance().getSynchronizer(TestProjects.FESA_VERSION).synchronize(deployUnit);
        FesaDocument instance = instantiation.createInstance(deployUnit, fec, "DeviceData_Nav_DU", null);
        NavigatorManager navigator = ServiceLocator.getService(NavigatorManager.class);

        // The zip is named <deploy unit>_<FEC>.zip and written into the FEC folder, here
        // Nav_DU_fec1.zip.
        File zip = navigator.prepare(instance);

        assertEquals(new File(fec, "Nav_DU_fec1.zip"), zip);
        List<String> entries = new ArrayList<String>();
        Properties server = new Properties();
        try (ZipFile zipFile = new ZipFile(zip))
        {
            zipFile.stream().forEach(entry -> entries.add(entry.getName()));
            server.load(zipFile.getInputStream(zipFile.getEntry("server.properties")));
        }
        // Entry order is checked too: server.properties first, then the design and the instance
        // under the folder Nav.0.1.0, named after the class and its version.
        assertEquals(List.of("server.properties", "Nav.0.1.0/Nav.0.1.0.design", "Nav.0.1.0/fec1.instance"), entries);
        assertEquals("SIS", server.getProperty("tgmNetworkName"));

        String launched = launch(navigator, instance);
        // The first logged line must be the arguments for the development environment, with the
        // absolute zip path after --args.
        assertTrue(launched.startsWith("--config=dev --args " + zip.getAbsolutePath()
                + " --vmargs=-Dcmw.directory.client.serverList=cmwdev00a.example:7500\n"), launched);
        // The program must also report receiving the same zip path.
        assertTrue(launched.contains("received " + zip.getAbsolutePath()), launched);
    }

    @Test
    void theExplorerGetsAZipWhosePathHoldsASpace() throws Exception
    {
        File spaced = new File(workspace, "my ws");
        // Design and instance are written directly with TestProjects inside the spaced folder "my
        // ws", without creating a FEC through the instantiation manager.
        TestProjects.design(spaced, "Nav", "");
        FesaDocument instance = TestProjects.instance(spaced, "Nav_DU", "fec1", "<Nav/>");
        NavigatorManager navigator = ServiceLocator.getService(NavigatorManager.class);
        File zip = navigator.prepare(instance);
        assertTrue(launch(navigator, instance).contains("received " + zip), zip.toString());

        // The generic navigator, started as "<program> watchdir <fec folder> load <fec>.zip"
        File fec = instance.getParentFile();
        // The generic navigator loads <fec>.zip from the FEC folder, so the prepared zip is copied
        // there as fec1.zip.
        Files.copy(zip.toPath(), new File(fec, "fec1.zip").toPath());
        DefaultNavigatorManager generic = new DefaultNavigatorManager();
        // The generic manager gets the registered one's program location, so it runs the same
        // program and writes to the same log.
        generic.setNavigatorLocation(((DefaultNavigatorManager) navigator).navigatorLocation);
        String launched = launch(generic, instance);
        assertTrue(launched.startsWith("watchdir " + fec + " load " + fec + "/fec1.zip\n"), launched);
        assertTrue(launched.contains("received " + fec + "/fec1.zip"), launched);
    }

    /**
     * @return what the explorer stand-in recorded, once it received a zip or after 5 s
     */
    private static String launch(NavigatorManager navigator, FesaDocument instance) throws Exception
    {
        File log = new File(TestProjects.stubsState(), "fesa-explorer.log");
        // The old log is deleted first, so text from an earlier launch cannot satisfy the wait
        // below.
        log.delete();
        navigator.launch(instance);

        String launched = "";
        // Polls up to 100 times at 50 ms, about 5 s in all, and stops as soon as the log contains
        // "received"; on timeout it returns whatever was read last.
        for (int i = 0; i < 100 && !launched.contains("received"); i++)
        {
            Thread.sleep(50);
            launched = log.exists() ? Files.readString(log.toPath()) : "";
        }
        return launched;
    }
}
