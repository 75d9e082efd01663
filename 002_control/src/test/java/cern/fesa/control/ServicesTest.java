/*
 * Checks that the service locator hands back the lab subclasses when asked for the generic manager
 * types, and that looking up the release manager leaves the SSL truststore property pointing at
 * the JDK's default cacerts file.
 */
package cern.fesa.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.instantiation.LabInstantiationManager;
import cern.fesa.control.navigator.LabNavigatorManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.control.resource.LabDeviceConfigurationManager;
import cern.fesa.control.resource.LabResourceLocator;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.LabDocumentFixer;
import cern.fesa.utils.service.ServiceLocator;

import org.junit.jupiter.api.Test;

/**
 * The services of the beans file, looked up by their generic types.
 */
class ServicesTest
{
    @Test
    void looksUpTheLabImplementations()
    {
        assertInstanceOf(LabDataBaseManager.class, ServiceLocator.getService(DataBaseManager.class));
        // Asking by the generic type and by the lab type must yield one shared instance, not two
        // separate services.
        assertSame(ServiceLocator.getService(DataBaseManager.class), ServiceLocator.getService(LabDataBaseManager.class));
        assertInstanceOf(LabInstantiationManager.class, ServiceLocator.getService(InstantiationManager.class));
        assertInstanceOf(LabNavigatorManager.class, ServiceLocator.getService(NavigatorManager.class));
        assertInstanceOf(LabDocumentFixer.class, ServiceLocator.getService(DocumentFixer.class));
        // The resource locator is reached through its own getInstance rather than through
        // ServiceLocator, so it is checked that way.
        assertInstanceOf(LabResourceLocator.class, ResourceLocator.getInstance());
        assertInstanceOf(LabDeviceConfigurationManager.class, ServiceLocator.getService(DeviceConfigurationManager.class));
        assertInstanceOf(LabRepositoryManager.class, ServiceLocator.getService(RepositoryManager.class));
        // The current release environment is expected to be named "Development".
        assertEquals("Development", ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment().getName());
    }

    @Test
    void setsTheTruststoreOfTheSettings()
    {
        // Called only for its side effect, with the result discarded; the assertion below expects
        // the truststore property to be set once this lookup has run.
        ServiceLocator.getService(ReleaseManager.class);
        assertEquals(System.getProperty("java.home") + "/lib/security/cacerts",
                System.getProperty("javax.net.ssl.trustStore"));
    }
}
