/*
 * Tests a header that reads its name and version from child tags of an XML element, writes them
 * back, and compares, orders and hashes itself. A helper builds a class element from four text
 * values and wraps its root element in a DesignClassHeader. The tests read and set values through
 * that header and compare headers. Only the in-memory element is involved; nothing is written to
 * disk.
 */
package cern.fesa.model.entity.header;

import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class HeaderTest
{
    /**
     * The four values are pasted into the XML as raw text, so each must be valid element content;
     * the text "x" is used below to get a major version that cannot be read as a number.
     */
    private static DesignClassHeader header(String name, String major, String minor, String tiny) throws Exception
    {
        Document document = buildDocument("<class><class-name>" + name + "</class-name><class-major-version>" + major
                + "</class-major-version><class-minor-version>" + minor + "</class-minor-version><class-tiny-version>"
                + tiny + "</class-tiny-version></class>");
        return new DesignClassHeader(document.getDocumentElement());
    }

    @Test
    void readsItsTagsAndCreatesMissingOnesWhenSet() throws Exception
    {
        DesignClassHeader header = header("C", "1", "2", "3");
        assertEquals("C", header.getName());
        assertEquals(new Version(1, 2, 3), header.getVersion());
        // The element has no path tag, and the getter returns an empty string instead of failing.
        assertEquals("", header.getPath());

        // A bare information element: no name, version or framework version tag.
        DeployUnitHeader empty = new DeployUnitHeader(buildDocument("<information/>").getDocumentElement());
        assertEquals("", empty.getName());
        // The missing name reads as empty, but both version getters throw, because no version can
        // be read from absent tags.
        assertThrows(FesaXmlException.class, empty::getVersion);
        assertThrows(FesaException.class, empty::getFesaVersion);

        // Each setter must create its tag when it is missing, since the getters below read back
        // exactly the values set here.
        empty.setName("D");
        empty.setVersion(new Version(4, 0, 1));
        empty.setFesaVersion(new Version(7, 3, 0));
        header.setPath("/rel/C/1.2.3");

        assertEquals("D", empty.getName());
        assertEquals(new Version(4, 0, 1), empty.getVersion());
        assertEquals(new Version(7, 3, 0), empty.getFesaVersion());
        assertEquals("/rel/C/1.2.3", header.getPath());
    }

    @Test
    void ordersByNameThenVersionAndEqualsByBoth() throws Exception
    {
        // Four headers: index 0 is B 1.0.0, index 1 and index 3 are both A 1.10.0, and index 2 is
        // A 1.9.0.
        List<DesignClassHeader> headers = Arrays.asList(header("B", "1", "0", "0"), header("A", "1", "10", "0"),
                header("A", "1", "9", "0"), header("A", "1", "10", "0"));

        // The duplicate A 1.10.0 collapses, and 1.9.0 sorts before 1.10.0 as a version, not as text.
        assertEquals(Arrays.asList(headers.get(2), headers.get(1), headers.get(0)),
                new ArrayList<>(new TreeSet<>(headers)));
        // Equal name and equal version make two separately built headers equal, with equal hash
        // codes.
        assertEquals(headers.get(1), headers.get(3));
        assertEquals(headers.get(1).hashCode(), headers.get(3).hashCode());
        assertNotEquals(headers.get(1), headers.get(2));
        // Both headers are named "A", so the version must decide, and "x" makes it unreadable.
        // Building happens inside the lambda, so a RuntimeException from either building or
        // comparing passes.
        assertThrows(RuntimeException.class, () -> header("A", "x", "0", "0").compareTo(headers.get(1)));
    }
}
