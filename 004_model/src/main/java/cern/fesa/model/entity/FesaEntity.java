package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A model document (class design, deploy unit, instance or class documentation) as an object over
 * its live DOM: getters read the document and setters change it in place, so writing
 * {@link #getXmlDocument()} saves every change.
 * <p>
 * Each document has an {@code information} element under its root, read through the header of
 * the subclass (name, version and {@code fesa-version}), an optional {@code include} element
 * holding the {@code xi:include} references and the schema in the root attribute
 * {@code xsi:noNamespaceSchemaLocation}.
 */
public abstract class FesaEntity
{
    private static final String INFORMATION_XPATH = "/*/information";

    private static final String INCLUDE_XPATH = "/*/include";

    private static final String SCHEMA_ATTRIBUTE = "xsi:noNamespaceSchemaLocation";

    private static final String XSI_NAMESPACE_ATTRIBUTE = "xmlns:xsi";

    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    protected final Document xmlDocument;

    protected FesaEntity(Document xmlDocument)
    {
        this.xmlDocument = xmlDocument;
    }

    /**
     * Wraps the information element in the header type of the entity.
     */
    protected abstract Header newHeader(Node information);

    protected Header getHeader() throws FesaException
    {
        Node information = this.getSingleNode(this.xmlDocument.getDocumentElement(), INFORMATION_XPATH);

        if (information == null)
        {
            throw new FesaXmlException("Document has no information element", this.xmlDocument.getDocumentElement());
        }

        return this.newHeader(information);
    }

    public Document getXmlDocument()
    {
        return this.xmlDocument;
    }

    public String getName() throws FesaException
    {
        return this.getHeader().getName();
    }

    public void setName(String name) throws FesaException
    {
        this.getHeader().setName(name);
    }

    public Version getVersion() throws FesaException
    {
        return this.getHeader().getVersion();
    }

    public void setVersion(Version version) throws FesaException
    {
        this.getHeader().setVersion(version);
    }

    public Version getFesaVersion() throws FesaException
    {
        return this.getHeader().getFesaVersion();
    }

    public void setFesaVersion(Version version) throws FesaException
    {
        this.getHeader().setFesaVersion(version);
    }

    /**
     * Evaluates xpath from context and returns the first matching element, or null when nothing
     * matches or context is null.
     */
    public Element getSingleElement(Element context, String xpath) throws FesaException
    {
        return (Element) this.getSingleNode(context, xpath);
    }

    public Node getSingleNode(Element context, String xpath) throws FesaException
    {
        if (context == null) { return null; }

        try
        {
            return XPathAPI.selectSingleNode(context, xpath);
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not evaluate " + xpath, context, e);
        }
    }

    /**
     * Evaluates xpath from the document node, so "a/b" starts at the root tag a. Returns an empty
     * list when nothing matches.
     */
    public List<Node> getNodes(String xpath) throws FesaException
    {
        return XmlUtils.selectNodes(this.xmlDocument, xpath);
    }

    public List<Element> getElements(String xpath) throws FesaException
    {
        return toElements(XmlUtils.selectNodes(this.xmlDocument, xpath));
    }

    public List<Element> getElements(Element context, String xpath) throws FesaException
    {
        return toElements(XmlUtils.selectNodes(context, xpath));
    }

    /**
     * Throws when the document names no schema.
     */
    public File getSchema() throws FesaException
    {
        Element root = this.xmlDocument.getDocumentElement();
        String location = root.getAttribute(SCHEMA_ATTRIBUTE);

        if (location.isEmpty()) { throw new FesaXmlException("Document has no schema", root); }

        return new File(location);
    }

    public void setSchema(File schema)
    {
        Element root = this.xmlDocument.getDocumentElement();

        if (!root.hasAttribute(XSI_NAMESPACE_ATTRIBUTE))
        {
            root.setAttribute(XSI_NAMESPACE_ATTRIBUTE, XSI_NAMESPACE);
        }

        root.setAttribute(SCHEMA_ATTRIBUTE, schema.getAbsolutePath());
    }

    /**
     * The include element under the root, or null when there is none.
     */
    public Node getIncludeNode() throws FesaException
    {
        return this.getSingleNode(this.xmlDocument.getDocumentElement(), INCLUDE_XPATH);
    }

    /**
     * Replaces the include element by includeNode, which must belong to this document. Without an
     * include element, it is inserted right after the information element.
     */
    public void setIncludeNode(Node includeNode) throws FesaException
    {
        Element root = this.xmlDocument.getDocumentElement();
        Node current = this.getIncludeNode();

        if (current != null)
        {
            root.replaceChild(includeNode, current);
        }
        else
        {
            root.insertBefore(includeNode, this.getHeader().getHeaderRoot().getNextSibling());
        }
    }

    /**
     * The class headers (class name and version) that xpath selects from the document node.
     */
    protected List<DesignClassHeader> getClassHeaders(String xpath) throws FesaException
    {
        List<DesignClassHeader> headers = new ArrayList<>();

        for (Element element : this.getElements(xpath))
        {
            headers.add(new DesignClassHeader(element));
        }

        return headers;
    }

    private static List<Element> toElements(List<Node> nodes)
    {
        List<Element> elements = new ArrayList<>();

        for (Node node : nodes)
        {
            elements.add((Element) node);
        }

        return elements;
    }
}
