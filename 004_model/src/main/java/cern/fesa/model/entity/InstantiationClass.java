package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An instance of a deploy unit on one FEC (.instance file, root {@code instantiation-unit}).
 * <p>
 * Its {@code information} names the deploy unit (name and version, so name and version of this
 * entity are those of the deploy unit), the server, the FEC and a timestamp. Under
 * {@code classes}, one element per class, named after the class, holds its
 * {@code global-instance} and {@code device-instance} devices (attributes {@code name} and
 * {@code ID}).
 */
public class InstantiationClass extends FesaEntity
{
    private static final String CLASSES = "/instantiation-unit/classes/";

    private static final String ALL_CLASSES = CLASSES + "*";

    private static final String DEVICE_INSTANCES = "/device-instance";

    private static final String GLOBAL_INSTANCES = "/global-instance";

    private static final String CLIENT_NOTIFICATION_THREADS = "//client-notification-threads/*";

    private static final String TIMING_DOMAINS = "//timingDomain";

    private static final String SERVER_NAME_TAG = "server-name";

    private static final String FEC_NAME_TAG = "fec-name";

    private static final String TIMESTAMP_TAG = "timestamp";

    public InstantiationClass(Document xmlDocument)
    {
        super(xmlDocument);
    }

    @Override
    protected Header newHeader(Node information)
    {
        return new DeployUnitHeader(information);
    }

    public String getDeployUnitName() throws FesaException
    {
        return this.getName();
    }

    public void setDeployUnitName(String name) throws FesaException
    {
        this.setName(name);
    }

    public Version getDeployUnitVersion() throws FesaException
    {
        return this.getVersion();
    }

    public String getServerName() throws FesaException
    {
        return this.getInformation(SERVER_NAME_TAG);
    }

    public void setServerName(String name) throws FesaException
    {
        this.setInformation(SERVER_NAME_TAG, name);
    }

    public String getFecName() throws FesaException
    {
        return this.getInformation(FEC_NAME_TAG);
    }

    public void setFecName(String fec) throws FesaException
    {
        this.setInformation(FEC_NAME_TAG, fec);
    }

    public void setTimestamp(String timestamp) throws FesaException
    {
        this.setInformation(TIMESTAMP_TAG, timestamp);
    }

    public List<String> getClassNames() throws FesaException
    {
        List<String> names = new ArrayList<>();

        for (Element classElement : this.getClassElements())
        {
            names.add(classElement.getTagName());
        }

        return names;
    }

    public List<Element> getClassElements() throws FesaException
    {
        return this.getElements(ALL_CLASSES);
    }

    /**
     * Global and instance devices of all classes, in document order.
     */
    public List<Element> getAllDeviceElements() throws FesaException
    {
        return this.getElements(ALL_CLASSES + GLOBAL_INSTANCES + " | " + ALL_CLASSES + DEVICE_INSTANCES);
    }

    /**
     * The device instances of one class, or of all classes when className is null.
     */
    public List<Element> getDeviceInstanceElements(String className) throws FesaException
    {
        return this.getElements(CLASSES + (className == null ? "*" : className) + DEVICE_INSTANCES);
    }

    public List<Element> getGlobalInstanceElements() throws FesaException
    {
        return this.getElements(ALL_CLASSES + GLOBAL_INSTANCES);
    }

    /**
     * The global or instance device of that name, or null.
     */
    public Element getAnyDeviceElement(String deviceName) throws FesaException
    {
        return XmlUtils.findElementWithAttribute(this.getAllDeviceElements(), "name", deviceName);
    }

    public void setClassGlobalDeviceName(String className, String globalDeviceName) throws FesaException
    {
        for (Element globalDevice : this.getElements(CLASSES + className + GLOBAL_INSTANCES))
        {
            globalDevice.setAttribute("name", globalDeviceName);
        }
    }

    /**
     * The thread configurations of the client notifications of one class, in document order.
     */
    public List<Element> getClientNotificationThreadsElements(String className) throws FesaException
    {
        return this.getElements(CLASSES + className + CLIENT_NOTIFICATION_THREADS);
    }

    /**
     * The timingDomain elements of the device configurations; accelerator, acceleratorZone and
     * mainMuxCriterion are their siblings.
     */
    public List<Element> getTimingDomainElements() throws FesaException
    {
        return this.getElements(TIMING_DOMAINS);
    }

    /**
     * Text of a child of the information element, "" when absent.
     */
    private String getInformation(String tag) throws FesaException
    {
        Node node = this.getSingleNode((Element) this.getHeader().getHeaderRoot(), tag);
        return node == null ? "" : node.getTextContent();
    }

    /**
     * Sets the text of a child of the information element, creating the child if absent.
     */
    private void setInformation(String tag, String value) throws FesaException
    {
        Node information = this.getHeader().getHeaderRoot();

        try
        {
            XmlUtils.setNodeValue(XmlUtils.getOrCreateChildElement(null, information, tag), value);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not set " + tag, information, e);
        }
    }
}
