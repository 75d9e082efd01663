package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images of the plug-in: the validation status of a document (icons/ of the bundle).
 */
public class UIPreferences
{
    public static final ImageDescriptor VALID_DOC = image("icons/valid_doc.png");

    public static final ImageDescriptor WARNING_DOC = image("icons/warning_doc.png");

    public static final ImageDescriptor INVALID_DOC = image("icons/invalid_doc.png");

    private static ImageDescriptor image(String path)
    {
        return AbstractUIPlugin.imageDescriptorFromPlugin(Activator.PLUGIN_ID, path);
    }
}
