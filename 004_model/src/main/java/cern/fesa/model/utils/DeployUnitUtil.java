/*
 * Copies a FESA class's name and version from its .design document into the XML of a .deploy
 * document and writes the result back to disk. Both methods read the design through
 * FesaDocument.read, parse the deploy unit separately from its absolute file, edit class-name and
 * class version elements, and save with XmlUtils.writeDocument. As a result, the deploy unit's own
 * FesaDocument cache is neither used nor updated here. injectClassInformationIntoDeployUnit
 * overwrites every matching element, while updateClassInformationInDeployUnit only changes the
 * version elements paired by position with the class-name that already equals the class name.
 * Failures are logged rather than thrown.
 */
package cern.fesa.model.utils;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import gsi.fesa.utils.logging.ILogger;
import gsi.fesa.utils.logging.LoggingManager;

import org.apache.xerces.dom.DeferredElementImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeployUnitUtil
{
    private static final ILogger LOGGER = LoggingManager.getLogger(DeployUnitUtil.class.getName());

    /**
     * Injects FESA class information into a deploy unit
     * 
     * @param fesaClass
     *            this is the FESA class (extension .design)
     * @param deployUnit
     *            This is the deploy-unit (extension .deploy)
     */
    public static void injectClassInformationIntoDeployUnit(FesaDocument fesaClass, FesaDocument deployUnit)
    {
        try
        {
            // A design whose root is not equipment-model makes this cast throw ClassCastException,
            // and a null entity leads to a NullPointerException on getName. Both end in the catch
            // below, which only logs, so the deploy file is left unchanged.
            DesignClass designClass = (DesignClass) fesaClass.read();
            String className = designClass.getName();
            // Built only for the log messages; the deploy document itself is never given this
            // name.
            String deployUnitName = className + "_DU";

            Document docDU = XmlUtils.buildDocument(deployUnit.getAbsoluteFile());
            // Every class-name element in the whole deploy document is rewritten, so a deploy unit
            // that lists several classes ends up naming this class in each entry.
            NodeList classNameNodes = docDU.getElementsByTagName("class-name");
            if (classNameNodes != null)
            {
                for (int i = 0; i < classNameNodes.getLength(); i++)
                {
                    Node n = classNameNodes.item(i);
                    // only Xerces deferred element nodes are updated
                    if (n instanceof DeferredElementImpl)
                    {
                        LOGGER.info("Inject FESA class {} into deploy-unit {}", className, deployUnitName);
                        n.setTextContent(className);
                    }
                }
            }

            NodeList majorVersionNodes = docDU.getElementsByTagName("class-major-version");
            NodeList minorVersionNodes = docDU.getElementsByTagName("class-minor-version");
            NodeList tinyVersionNodes = docDU.getElementsByTagName("class-tiny-version");

            // Reads the design a second time; unless the file changed since the first call, the
            // cached tree is reused and only cloned again.
            Version classVersion = fesaClass.read().getVersion();

            // As with the names, every major, minor and tiny version element is set, no matter
            // which class entry it belongs to.
            if (majorVersionNodes != null)
            {
                for (int i = 0; i < majorVersionNodes.getLength(); i++)
                {
                    Node n = majorVersionNodes.item(i);
                    // only Xerces deferred element nodes are updated
                    if (n instanceof DeferredElementImpl)
                    {
                        LOGGER.trace("Inject FESA class major version {} into deploy-unit {}", classVersion.major,
                                deployUnitName);
                        n.setTextContent(String.valueOf(classVersion.major));
                    }
                }
            }

            if (minorVersionNodes != null)
            {
                for (int i = 0; i < minorVersionNodes.getLength(); i++)
                {
                    Node n = minorVersionNodes.item(i);
                    // only Xerces deferred element nodes are updated
                    if (n instanceof DeferredElementImpl)
                    {
                        LOGGER.trace("Inject FESA class minor version {} into deploy-unit {}", classVersion.minor,
                                deployUnitName);
                        n.setTextContent(String.valueOf(classVersion.minor));
                    }
                }
            }

            if (tinyVersionNodes != null)
            {
                for (int i = 0; i < tinyVersionNodes.getLength(); i++)
                {
                    Node n = tinyVersionNodes.item(i);
                    // only Xerces deferred element nodes are updated
                    if (n instanceof DeferredElementImpl)
                    {
                        LOGGER.trace("Inject FESA class tiny version {} into deploy-unit {}", classVersion.tiny,
                                deployUnitName);
                        n.setTextContent(String.valueOf(classVersion.tiny));
                    }
                }
            }

            // Commit changes 
            XmlUtils.writeDocument(deployUnit.getAbsoluteFile(), docDU);
        } catch (Exception e)
        {
            // Only the message is logged and the method returns normally, so callers cannot tell
            // whether the deploy unit was changed.
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Injects FESA class information into a deploy unit
     * If there is no node-set for the given FESA class, the new information will not be added.
     * In this case the method will return false!
     * 
     * @param fesaClass
     *            this is the FESA class (extension .design)
     * @param deployUnit
     *            This is the deploy-unit (extension .deploy)
     * @return False if an error occur !!!
     */
    public static boolean updateClassInformationInDeployUnit(FesaDocument fesaClass, FesaDocument deployUnit)
    {
        // A null argument skips all work and returns false without logging.
        if (fesaClass != null && deployUnit != null)
        {
            boolean isOK = false;

            try
            {
                DesignClass designClass = (DesignClass) fesaClass.read();
                String className = designClass.getName();
                String deployUnitName = className + "_DU";
                // Stays -1 when no class-name matches, and no loop index can equal -1. In that
                // case no version element is changed and the method returns false, yet the
                // unchanged tree is still written back.
                int indexClassFound = -1;

                // Read the deploy-unit
                Document docDU = XmlUtils.buildDocument(deployUnit.getAbsoluteFile());

                NodeList classNameNodes = docDU.getElementsByTagName("class-name");
                if (classNameNodes != null)
                {
                    for (int i = 0; i < classNameNodes.getLength(); i++)
                    {
                        Node n = classNameNodes.item(i);
                        // only Xerces deferred element nodes are considered
                        if ((n instanceof DeferredElementImpl) && (n.getTextContent().equals(className)))
                        {
                            indexClassFound = i;
                            LOGGER.debug("FESA class {} found at index {}", className, indexClassFound);
                            break;
                        }
                    }
                }

                NodeList majorVersionNodes = docDU.getElementsByTagName("class-major-version");
                NodeList minorVersionNodes = docDU.getElementsByTagName("class-minor-version");
                NodeList tinyVersionNodes = docDU.getElementsByTagName("class-tiny-version");

                Version classVersion = fesaClass.read().getVersion();

                if (majorVersionNodes != null)
                {
                    for (int i = 0; i < majorVersionNodes.getLength(); i++)
                    {
                        Node n = majorVersionNodes.item(i);
                        // only Xerces deferred element nodes are updated
                        if (n instanceof DeferredElementImpl)
                        {
                            // Pairs elements by position: with class-name entries A and B and this
                            // design named B, the index is 1. So only the second
                            // class-major-version element (and likewise minor and tiny below)
                            // receives the new value.
                            if (indexClassFound == i)
                            {
                                LOGGER.trace("Inject FESA class major version {} into deploy-unit {}",
                                        classVersion.major, deployUnitName);
                                n.setTextContent(String.valueOf(classVersion.major));
                                // Set when any one of the three version parts is written, so a
                                // deploy unit that has the matching major element but lacks minor
                                // or tiny still reports success.
                                isOK = true;
                            }
                        }
                    }
                }

                if (minorVersionNodes != null)
                {
                    for (int i = 0; i < minorVersionNodes.getLength(); i++)
                    {
                        Node n = minorVersionNodes.item(i);
                        // only Xerces deferred element nodes are updated
                        if (n instanceof DeferredElementImpl)
                        {
                            if (indexClassFound == i)
                            {
                                LOGGER.trace("Inject FESA class minor version {} into deploy-unit {}",
                                        classVersion.minor, deployUnitName);
                                n.setTextContent(String.valueOf(classVersion.minor));
                                isOK = true;
                            }
                        }
                    }
                }

                if (tinyVersionNodes != null)
                {
                    for (int i = 0; i < tinyVersionNodes.getLength(); i++)
                    {
                        Node n = tinyVersionNodes.item(i);
                        // only Xerces deferred element nodes are updated
                        if (n instanceof DeferredElementImpl)
                        {
                            if (indexClassFound == i)
                            {
                                LOGGER.trace("Inject FESA class tiny version {} into deploy-unit {}", classVersion.tiny,
                                        deployUnitName);
                                n.setTextContent(String.valueOf(classVersion.tiny));
                                isOK = true;
                            }
                        }
                    }
                }
                // Commit changes 
                XmlUtils.writeDocument(deployUnit.getAbsoluteFile(), docDU);
            } catch (Exception e)
            {
                // Any failure, including a failed write after some versions were already set in
                // memory, turns the result into false.
                LOGGER.error(e.getMessage());
                isOK = false;
            }

            return isOK;
        }

        return false;
    }
}
