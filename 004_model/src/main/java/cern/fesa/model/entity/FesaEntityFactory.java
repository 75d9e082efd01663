/*
 * Turns a parsed DOM document into the entity subclass that matches the tag name of its root
 * element. Callers must handle a null result, which is returned with an error log when the
 * document or its root element is missing.
 */
package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class FesaEntityFactory
{
    private static final ILogger LOGGER = LoggingManager.getLogger(FesaEntityFactory.class.getName());

    public static FesaEntity newFesaEntity(Document xmlDocument) throws FesaException
    {
        if (xmlDocument == null)
        {
            LOGGER.error("Could not retrieve document tree from editor.");
            return null;
        }

        Element root = xmlDocument.getDocumentElement();

        if (root == null)
        {
            LOGGER.error("Could not determine root element from XML document.");
            return null;
        }

        String rootTag = root.getTagName();

        if (rootTag.equals("equipment-model")) { return new DesignClass(xmlDocument); }
        if (rootTag.equals("deploy-unit")) { return new DeployUnit(xmlDocument); }
        if (rootTag.equals("class-documentation")) { return new DocumentationClass(xmlDocument); }
        if (rootTag.equals("instantiation-unit")) { return new InstantiationClass(xmlDocument); }

        // Any root tag outside the four known ones is rejected with an exception that carries the
        // root element.
        throw new FesaXmlException("Unknown entity type: " + rootTag, root);
    }
}
