package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A deploy unit (.deploy file, root {@code deploy-unit}): its {@code information}, one
 * {@code class} entry per deployed class (class header plus {@code path}), the concurrency layers
 * with their scheduling units and the client notifications. Scheduling units and client
 * notifications of the classes come from the documents that the include element references.
 */
public class DeployUnit extends FesaEntity
{
    private static final String CLASSES = "/deploy-unit/class";

    private static final String CONCURRENCY_LAYERS = "//concurrency-layer";

    private static final String CLIENT_NOTIFICATIONS = "//client-notification";

    private static final String SCHEDULING_UNITS = "//scheduling-unit";

    private static final String XINCLUDE_TAG = "xi:include";

    private static final String HREF_ATTRIBUTE = "href";

    public DeployUnit(Document xmlDocument)
    {
        super(xmlDocument);
    }

    @Override
    protected Header newHeader(Node information)
    {
        return new DeployUnitHeader(information);
    }

    public List<DesignClassHeader> getClasses() throws FesaException
    {
        return this.getClassHeaders(CLASSES);
    }

    /**
     * Returns null when the deploy unit has no class of that name.
     */
    public DesignClassHeader getClassHeader(String className) throws FesaException
    {
        for (DesignClassHeader header : this.getClasses())
        {
            if (header.getName().equals(className)) { return header; }
        }

        return null;
    }

    public List<Element> getConcurrencyLayerElements() throws FesaException
    {
        return this.getElements(CONCURRENCY_LAYERS);
    }

    public List<Element> getClientNotificationElements() throws FesaException
    {
        return this.getElements(CLIENT_NOTIFICATIONS);
    }

    public List<Element> getIncludedSchedulingUnitElements() throws FesaException
    {
        return this.getIncludedElements(SCHEDULING_UNITS);
    }

    public List<Element> getIncludedClientNotificationElements() throws FesaException
    {
        return this.getIncludedElements(CLIENT_NOTIFICATIONS);
    }

    /**
     * Elements matching xpath in the documents named by the xi:include hrefs, in include order.
     */
    private List<Element> getIncludedElements(String xpath) throws FesaException
    {
        List<Element> elements = new ArrayList<>();
        Node includeNode = this.getIncludeNode();

        if (includeNode == null) { return elements; }

        for (Element include : XmlUtils.getChildElements((Element) includeNode, XINCLUDE_TAG))
        {
            String href = include.getAttribute(HREF_ATTRIBUTE);
            Document included;

            try
            {
                included = XmlUtils.buildDocument(new File(href));
            } catch (SAXException | ParserConfigurationException | IOException e)
            {
                throw new FesaException("Could not read included document " + href, e);
            }

            elements.addAll(this.getElements(included.getDocumentElement(), xpath));
        }

        return elements;
    }
}
