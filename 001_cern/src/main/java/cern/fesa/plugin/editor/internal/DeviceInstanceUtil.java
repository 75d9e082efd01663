package cern.fesa.plugin.editor.internal;

import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Helpers for instance documents edited in memory.
 */
public class DeviceInstanceUtil
{
    /**
     * Writes the instance document to the file.
     */
    public static void persist(Document document, File file) throws TransformerException
    {
        XmlUtils.writeDocument(file, document);
    }
}
