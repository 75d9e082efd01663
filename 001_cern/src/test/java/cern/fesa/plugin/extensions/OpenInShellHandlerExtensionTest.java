/*
 * Tests how the configured open-in-shell command becomes an argument array. The file proxy returns
 * a container proxy from any method, and the container returns the FEC folder path from any
 * method, so whatever navigation the extension does ends at that folder.
 */
package cern.fesa.plugin.extensions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class OpenInShellHandlerExtensionTest
{
    /** An instance file in the folder /ws/PS_DU/src/test/FEC1. */
    private static final IFile INSTANCE = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(),
            new Class<?>[] { IFile.class }, (file, method, args) -> Proxy.newProxyInstance(
                    IContainer.class.getClassLoader(), new Class<?>[] { IContainer.class },
                    (folder, m, a) -> new Path("/ws/PS_DU/src/test/FEC1")));

    @Test
    void theSettingGivesTheArgumentsWithFecAndFolder()
    {
        OpenInShellHandlerExtension extension = new OpenInShellHandlerExtension();
        // Leading, trailing and doubled spaces are dropped, {0} becomes the FEC name and {1} the
        // folder path.
        extension.setCommand(" /opt/bin/terminal  --title={0} {1} ");

        assertArrayEquals(new String[] { "/opt/bin/terminal", "--title=FEC1", "/ws/PS_DU/src/test/FEC1" },
                extension.getOpenInShellCommand("FEC1", INSTANCE));
    }

    @Test
    void anEmptySettingOffersNoCommand()
    {
        OpenInShellHandlerExtension extension = new OpenInShellHandlerExtension();
        // With an empty setting no command is offered: the result is null.
        extension.setCommand("");

        assertNull(extension.getOpenInShellCommand("FEC1", INSTANCE));
    }
}
