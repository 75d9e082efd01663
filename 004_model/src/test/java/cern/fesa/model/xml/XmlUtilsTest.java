/*
 * Tests the XML helpers. It covers parsing from files, text and elements, writing back to disk,
 * and resolving XIncludes. It also checks building XPath strings that point back to a node, and
 * the child-element helpers. Most tests parse a small document, act on it, and check the result by
 * serialising or re-parsing.
 */
package cern.fesa.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DeferredElementImpl;
import org.apache.xpath.XPathAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlUtilsTest
{
    /**
     * JUnit gives each test its own new directory.
     */
    @TempDir
    File dir;

    @Test
    void parsesToDeferredXercesNodesAndWritesBack() throws Exception
    {
        File file = new File(this.dir, "a.deploy");
        Files.writeString(file.toPath(), "<deploy-unit><class-name>A</class-name></deploy-unit>");

        Document document = XmlUtils.buildDocument(file);
        Node className = document.getElementsByTagName("class-name").item(0);
        // Parsing a file yields Xerces deferred DOM nodes; this assertion pins that parser
        // implementation.
        assertInstanceOf(DeferredElementImpl.class, className);

        // DOM edits reach the file only through writeDocument, checked by parsing it again.
        className.setTextContent("B");
        XmlUtils.writeDocument(file, document);
        assertEquals("B", XmlUtils.buildDocument(file).getElementsByTagName("class-name").item(0).getTextContent());

        // The parent folder "no" is not created, so writing fails with TransformerException.
        assertThrows(TransformerException.class, () -> XmlUtils.writeDocument(new File(this.dir, "no/such.xml"), document));
    }

    @Test
    void resolvesXIncludes() throws Exception
    {
        Files.writeString(new File(this.dir, "part.xml").toPath(), "<part>P</part>");
        File main = new File(this.dir, "main.xml");
        // The xi prefix must be bound to the XInclude namespace, or the include element is treated
        // as ordinary content.
        Files.writeString(main.toPath(),
                "<main xmlns:xi=\"http://www.w3.org/2001/XInclude\"><xi:include href=\"part.xml\"/></main>");

        // The href is resolved beside main.xml, and the part element replaces the include.
        assertEquals("P", XmlUtils.buildXIncludeDocument(main).getElementsByTagName("part").item(0).getTextContent());
    }

    @Test
    void xPathFromNodeSelectsTheNodeAgain() throws Exception
    {
        // Two p elements with a q between them.
        Document document = XmlUtils.buildDocument("<m><p name=\"a\"/><q/><p name=\"b\">text</p></m>");
        Element second = (Element) document.getElementsByTagName("p").item(1);

        // Each step counts position only among siblings with the same name, starting at 1: the
        // second p is p[2], although it is m's third child.
        assertEquals("/m[1]/p[2]", XmlUtils.xPathFromNode(second));
        // The path selects the same node instance again through Xalan's XPathAPI.
        assertSame(second, XPathAPI.selectSingleNode(document, XmlUtils.xPathFromNode(second)));
        // An attribute adds an @name step to its owner element's path.
        assertEquals("/m[1]/p[2]/@name", XmlUtils.xPathFromNode(second.getAttributeNode("name")));
        // A text node maps to the path of its parent element.
        assertEquals("/m[1]/p[2]", XmlUtils.xPathFromNode(second.getFirstChild()));
    }

    @Test
    void xPathMatcherGivesTheTagPathOrThrows() throws Exception
    {
        Document document = XmlUtils.buildDocument("<m><p name=\"a\">text</p></m>");
        Element p = (Element) document.getElementsByTagName("p").item(0);

        // The tag path has no positions and no leading slash.
        assertEquals("m/p", XmlUtils.xPathMatcher(p));
        assertEquals("m/p/@name", XmlUtils.xPathMatcher(p.getAttributeNode("name")));
        // Unlike xPathFromNode, a text node here throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> XmlUtils.xPathMatcher(p.getFirstChild()));
    }

    @Test
    void getsOrCreatesChildrenAndSerialisesNodes() throws Exception
    {
        Document document = XmlUtils.buildDocument("<information><class-name>A</class-name></information>");
        Element root = document.getDocumentElement();

        // An existing child is returned as is, not duplicated.
        assertSame(root.getFirstChild(), XmlUtils.getOrCreateChildElement(null, root, "class-name"));
        // A missing child is created and appended after the existing children, as the serialised
        // form shows.
        XmlUtils.setNodeValue(XmlUtils.getOrCreateChildElement(null, root, "fesa-version"), "7.0.0");

        // The output has no XML declaration and no added indentation.
        assertEquals("<information><class-name>A</class-name><fesa-version>7.0.0</fesa-version></information>",
                XmlUtils.nodeToString(root));
        // A document built from an element holds the same content, so both serialise to the same
        // text.
        assertEquals(XmlUtils.nodeToString(root),
                XmlUtils.nodeToString(XmlUtils.buildDocument(root).getDocumentElement()));
    }

    @Test
    void childHelpersSkipTextButNodeIndexCountsIt() throws Exception
    {
        // Whitespace text nodes sit between the elements.
        Document document = XmlUtils.buildDocument("<v> <array/> <scalar type=\"int\"/> <scalar/> </v>");
        Element v = document.getDocumentElement();

        // Only the three elements count; the four whitespace text nodes are skipped.
        assertEquals(3, XmlUtils.getChildNodes(v).size());
        assertEquals(2, XmlUtils.getChildElements(v, "scalar").size());
        Element scalar = XmlUtils.getFirstChildElement(v, "scalar");
        assertEquals("int", scalar.getAttribute("type"));
        // The index counts text nodes: text 0, array 1, text 2, scalar 3.
        assertEquals(3, XmlUtils.getNodeIndex(scalar));
        // No matching child gives null.
        assertEquals(null, XmlUtils.getFirstChildElement(v, "custom"));
        // Returns the element from the list whose type attribute equals "int".
        assertSame(scalar, XmlUtils.findElementWithAttribute(XmlUtils.getChildElements(v, "scalar"), "type", "int"));
    }
}
