// Stand-in for the lab's instance generator and promoter (an extension of the jlibs library, which
// has no such class): generates a skeleton document from a schema with jlibs' XSInstance, and
// promotes a document to a schema by keeping it as it is.
package jlibs.xml.xsd;

import jlibs.xml.sax.XMLDocument;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes documents into a jlibs {@link XMLDocument}.
 */
public class XSPromoter
{
    /** The namespace of the samples jlibs writes for wildcards (xs:any, xs:anyAttribute). */
    private static final String WILDCARD_NAMESPACE = "anyNS";

    private final XSConfiguration configuration;

    public XSPromoter(XSConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Writes a sample document of the root element, as jlibs' XSInstance makes it with the
     * configuration's options, without the samples of wildcards.
     */
    public void generate(XSModel xsModel, QName rootElement, XMLDocument output)
    {
        XSInstance instance = new XSInstance();
        instance.showContentModel = configuration.showContentModel;
        instance.generateFixedAttributes = configuration.generateFixedAttributes;
        instance.generateOptionalAttributes = configuration.generateOptionalAttributes;
        instance.generateOptionalElements = configuration.generateOptionalElements;
        instance.minimumElementsGenerated = configuration.minimumElementsGenerated;
        instance.maximumElementsGenerated = configuration.maximumElementsGenerated;
        instance.minimumListItemsGenerated = configuration.minimumListItemsGenerated;
        instance.maximumListItemsGenerated = configuration.maximumListItemsGenerated;
        try
        {
            DOMResult sample = new DOMResult();
            instance.generate(xsModel, rootElement, new XMLDocument(sample, false, 0, "UTF-8"));
            Document document = (Document) sample.getNode();
            removeWildcards(document.getDocumentElement());
            write(document, output);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Could not generate " + rootElement, e);
        }
    }

    /**
     * Writes the document unchanged: the stand-in takes it as already fitting the schema.
     */
    public void promote(XSModel xsModel, Document document, XMLDocument output)
    {
        try
        {
            write(document, output);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Could not promote " + document.getDocumentElement().getTagName(), e);
        }
    }

    private static void write(Document document, XMLDocument output) throws Exception
    {
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
        output.startDocument();
        output.addXML(xml.toString(), false);
        output.endDocument();
    }

    private static void removeWildcards(Element element)
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--)
        {
            Node attribute = attributes.item(i);
            if (attribute.getNodeValue().equals(WILDCARD_NAMESPACE)
                    || WILDCARD_NAMESPACE.equals(attribute.getNamespaceURI()))
            {
                element.removeAttributeNode((Attr) attribute);
            }
        }
        Node child = element.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();
            if (child instanceof Element)
            {
                if (WILDCARD_NAMESPACE.equals(child.getNamespaceURI()))
                {
                    element.removeChild(child);
                }
                else
                {
                    removeWildcards((Element) child);
                }
            }
            child = next;
        }
    }
}
