/*
 * Tests PluginUtils helpers on real files in a JUnit temporary directory, wrapped in IFile proxies
 * that answer only getName and getLocationURI. design writes a minimal design document with a
 * given FESA version and returns it as such a proxy.
 */
package cern.fesa.plugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginUtilsTest
{
    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    File dir;

    /**
     * A workspace file without a workspace: only its name and location answer.
     */
    private static IFile file(File location)
    {
        // Any other IFile method throws UnsupportedOperationException with the method name, so a
        // helper that needs more of the workspace fails the test.
        return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class }, (proxy, method, args) ->
        {
            switch (method.getName())
            {
                case "getName":
                    return location.getName();
                case "getLocationURI":
                    return location.toURI();
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private IFile design(String name, String fesaVersion) throws IOException
    {
        File file = new File(dir, name + ".design");
        // Holds the class name, version 1.0.0 and the given FESA version inside the information
        // element.
        Files.writeString(file.toPath(), "<equipment-model><information><class-name>" + name + "</class-name>"
                + "<class-major-version>1</class-major-version><class-minor-version>0</class-minor-version>"
                + "<class-tiny-version>0</class-tiny-version><fesa-version>" + fesaVersion + "</fesa-version>"
                + "</information></equipment-model>");
        return file(file);
    }

    @Test
    void aDevFesaVersionAnywhereIsFound() throws IOException
    {
        IFile released = design("A", "7.4.0");
        // Only the version string differs from the released design: it ends in -DEV.
        IFile dev = design("B", "7.4.0-DEV");
        // An unreadable file counts as not DEV.
        IFile missing = file(new File(dir, "missing.design"));

        // A released and an unreadable file give false; adding one DEV design anywhere in the list
        // gives true.
        assertFalse(PluginUtils.containsDEVversion(List.of(released, missing)));
        assertTrue(PluginUtils.containsDEVversion(List.of(released, missing, dev)));
    }

    @Test
    void theDeployUnitOfAnInstanceIsTheMainFileOfItsProject()
    {
        // An instance in src/test/FEC1 of the project PowerSupply_DU; its deploy unit is expected
        // at src/PowerSupply_DU.deploy of the same project.
        FesaDocument instance = new FesaDocument("/ws/PowerSupply_DU/src/test/FEC1/PowerSupply_DU_M.instance");

        assertEquals(new File("/ws/PowerSupply_DU/src/PowerSupply_DU.deploy"),
                PluginUtils.getDeployUnitForInstance(instance));
    }

    @Test
    void aFileThatIsNoDocumentGivesNoDocument()
    {
        // An .xml file that was never created in the directory yields null.
        assertNull(PluginUtils.toFesaDocument(file(new File(dir, "FEC1Timing.xml"))));
    }
}
