// Stand-in for the lab's configuration-database client library: the service interface that the
// plug-in calls. The implementation talks HTTP to stubs.configdb.ConfigDbServer.
package de.gsi.aco.sv.data.service.configdb.fesa;

import de.gsi.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.IOException;

/**
 * Stores class designs, deployments and instantiation units in the configuration database of one
 * environment.
 */
public interface FesaDataManagementService
{
    /**
     * @return the base URL of the REST interface of this environment, without a trailing slash
     */
    String getBaseUrl();

    void insertClassDesign(String xml, String userName, String cpu) throws IOException;

    void insertDeployment(String xml, String userName, String cpu) throws IOException;

    /**
     * Stores the unit; each device without an ID gets one.
     */
    void insertInstantiationUnit(String xml, String userName) throws IOException;

    /**
     * @return the stored instantiation unit, with the device IDs
     */
    String extractInstantiationUnit(String deployUnitName, String serverName) throws IOException;

    String extractInstantiationUnit(InstantiationUnitDefinition definition) throws IOException;

    void removeInstantiationUnit(String serverName) throws IOException;
}
