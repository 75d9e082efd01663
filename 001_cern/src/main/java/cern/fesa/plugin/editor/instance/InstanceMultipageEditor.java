package cern.fesa.plugin.editor.instance;

import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * Second editor of instances (.instance): the devices in a design tree beside the XML source.
 */
@SuppressWarnings("restriction")
public class InstanceMultipageEditor extends XMLMultiPageEditorPart {
}
