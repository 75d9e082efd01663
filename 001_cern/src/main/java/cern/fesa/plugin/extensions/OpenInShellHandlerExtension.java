package cern.fesa.plugin.extensions;

import org.eclipse.core.resources.IFile;

/**
 * Gives the command that opens a terminal in the folder of an instance file. The command is the
 * setting terminal.command: arguments separated by spaces, where {0} stands for the FEC name and
 * {1} for the folder.
 */
public class OpenInShellHandlerExtension
{
    private String command;

    public void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * The arguments of the terminal program, or null when no command is set.
     */
    public String[] getOpenInShellCommand(String fecName, IFile instanceFile)
    {
        if (command.isBlank())
        {
            return null;
        }
        String folder = instanceFile.getParent().getLocation().toOSString();
        String[] arguments = command.trim().split("\\s+");
        for (int i = 0; i < arguments.length; i++)
        {
            arguments[i] = arguments[i].replace("{0}", fecName).replace("{1}", folder);
        }
        return arguments;
    }
}
