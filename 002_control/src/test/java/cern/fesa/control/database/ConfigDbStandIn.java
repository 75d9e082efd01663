package cern.fesa.control.database;

import de.gsi.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.configdb.ConfigDbServer;

/**
 * Starts the configuration-database stand-in server once per test JVM, on a free port with its data
 * in a new folder below target/, and points the settings configdb.url.* at it.
 */
public final class ConfigDbStandIn
{
    private static Path dataFolder;

    private ConfigDbStandIn()
    {
    }

    /**
     * @return the data folder of the server
     */
    public static synchronized Path start() throws IOException
    {
        if (dataFolder == null)
        {
            dataFolder = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "configdb");
            ConfigDbServer server = new ConfigDbServer(0, dataFolder);
            server.start();
            for (DbEnvironment env : DbEnvironment.values())
            {
                System.setProperty("configdb.url." + env, "http://localhost:" + server.getPort() + "/"
                        + env.name().toLowerCase());
            }
        }
        return dataFolder;
    }
}
