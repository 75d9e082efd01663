package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Documents are parsed by Xerces without namespaces and with deferred node expansion,
 * so their elements are Xerces DeferredElementImpl nodes (callers rely on it).
 */
public class XmlUtils
{
    private static final String XERCES_FACTORY = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

    private static DocumentBuilder newDocumentBuilder(boolean xinclude) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(XERCES_FACTORY,
                XmlUtils.class.getClassLoader());
        // XInclude needs namespaces; plain documents are read without, as DOM level 1 nodes.
        factory.setNamespaceAware(xinclude);
        factory.setXIncludeAware(xinclude);
        return factory.newDocumentBuilder();
    }

    public static Document buildDocument(File file) throws SAXException, ParserConfigurationException, IOException
    {
        return newDocumentBuilder(false).parse(file);
    }

    /**
     * @param xml
     *            the XML text itself, not a path
     */
    public static Document buildDocument(String xml) throws SAXException, ParserConfigurationException, IOException
    {
        return newDocumentBuilder(false).parse(new InputSource(new StringReader(xml)));
    }

    /**
     * A new document holding a deep copy of root.
     */
    public static Document buildDocument(Node root) throws ParserConfigurationException
    {
        Document document = newDocumentBuilder(false).newDocument();
        document.appendChild(document.importNode(root, true));
        return document;
    }

    /**
     * Parses the file and replaces its xi:include elements by the documents they point at.
     */
    public static Document buildXIncludeDocument(File file) throws SAXException, ParserConfigurationException,
            IOException
    {
        return newDocumentBuilder(true).parse(file);
    }

    /**
     * Writes the document in UTF-8 as it is in memory (no reindenting). I/O errors come as
     * TransformerException.
     */
    public static void writeDocument(File file, Document doc) throws TransformerException
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            transform(doc, new StreamResult(out), false);
        } catch (IOException e)
        {
            throw new TransformerException("Could not write " + file, e);
        }
    }

    /**
     * The markup of node and its children, without XML declaration.
     */
    public static String nodeToString(Node node) throws TransformerException
    {
        StringWriter writer = new StringWriter();
        transform(node, new StreamResult(writer), true);
        return writer.toString();
    }

    private static void transform(Node node, Result result, boolean omitDeclaration) throws TransformerException
    {
        // The JDK's own transformer: identity copies need nothing from the XSLT processor on the
        // class path.
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        transformer.transform(new DOMSource(node), result);
    }

    /**
     * The first node that the XPath tag selects under parent; when there is none, a new element tag
     * is appended to parent and returned.
     * 
     * @param doc
     *            the document that creates the element; null means the owner document of parent
     */
    public static Node getOrCreateChildElement(Document doc, Node parent, String tag) throws TransformerException
    {
        Node child = XPathAPI.selectSingleNode(parent, tag);
        if (child == null)
        {
            Document owner = doc != null ? doc : parent.getOwnerDocument();
            child = parent.appendChild(owner.createElement(tag));
        }
        return child;
    }

    /**
     * Replaces the text content of node (the value, for an attribute).
     */
    public static void setNodeValue(Node node, String value)
    {
        node.setTextContent(value);
    }

    /**
     * An absolute XPath that selects exactly this node, e.g.
     * "/equipment-model[1]/interface[1]/setting-property[2]/@name". Nodes other than elements and
     * attributes give the path of their parent.
     */
    public static String xPathFromNode(Node node)
    {
        switch (node.getNodeType())
        {
            case Node.DOCUMENT_NODE:
                return "";
            case Node.ATTRIBUTE_NODE:
                return xPathFromNode(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
            case Node.ELEMENT_NODE:
                int position = 1;
                for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
                {
                    if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.getNodeName().equals(node.getNodeName()))
                    {
                        position++;
                    }
                }
                return xPathFromNode(node.getParentNode()) + "/" + node.getNodeName() + "[" + position + "]";
            default:
                return xPathFromNode(node.getParentNode());
        }
    }

    /**
     * The anchor of node in the HTML documentation: the path of tag names from the root, e.g.
     * "equipment-model/interface/setting-property" ("/@name" appended for an attribute).
     * 
     * @throws IllegalStateException
     *             for nodes other than elements and attributes
     */
    public static String xPathMatcher(Node node)
    {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            return xPathMatcher(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
        }
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new IllegalStateException("No matcher for node " + node.getNodeName());
        }
        Node parent = node.getParentNode();
        if (parent.getNodeType() == Node.ELEMENT_NODE)
        {
            return xPathMatcher(parent) + "/" + node.getNodeName();
        }
        return node.getNodeName();
    }

    /**
     * The child elements of parent named tagName, in document order.
     */
    public static List<Element> getChildElements(Element parent, String tagName)
    {
        List<Element> elements = new ArrayList<>();
        for (Node child : getChildNodes(parent))
        {
            if (child.getNodeName().equals(tagName))
            {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * The child elements of parent, in document order. Text and comments are left out, so layout
     * whitespace never makes two nodes differ.
     */
    public static List<Node> getChildNodes(Element parent)
    {
        List<Node> nodes = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                nodes.add(children.item(i));
            }
        }
        return nodes;
    }

    /**
     * The first child element of parent named tagName, or null.
     */
    public static Element getFirstChildElement(Element parent, String tagName)
    {
        List<Element> elements = getChildElements(parent, tagName);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The position of node among all child nodes of its parent (text and comments included), as
     * the editor's content model counts them.
     */
    public static int getNodeIndex(Node node)
    {
        int index = 0;
        for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
        {
            index++;
        }
        return index;
    }

    /**
     * The first of elements whose attribute attrName equals value, or null.
     */
    public static Element findElementWithAttribute(List<Element> elements, String attrName, String value)
    {
        for (Element element : elements)
        {
            if (element.getAttribute(attrName).equals(value))
            {
                return element;
            }
        }
        return null;
    }

    /**
     * The nodes that the XPath selects under context, in document order; empty when none match.
     */
    public static List<Node> selectNodes(Node context, String xpath) throws FesaException
    {
        try
        {
            List<Node> nodes = new ArrayList<>();
            NodeList selected = XPathAPI.selectNodeList(context, xpath);
            for (int i = 0; i < selected.getLength(); i++)
            {
                nodes.add(selected.item(i));
            }
            return nodes;
        } catch (TransformerException e)
        {
            throw new FesaXmlException("Could not evaluate " + xpath, context, e);
        }
    }

    /**
     * The text of the nodes that the XPath selects under context, sorted and without repeats, in a
     * new set that the caller may change.
     */
    static SortedSet<String> selectValues(Node context, String xpath) throws FesaException
    {
        SortedSet<String> values = new TreeSet<>();
        for (Node node : selectNodes(context, xpath))
        {
            values.add(node.getTextContent());
        }
        return values;
    }
}
