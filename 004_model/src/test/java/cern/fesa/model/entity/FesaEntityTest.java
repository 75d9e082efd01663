/*
 * Covers FesaEntity behaviour shared by the document kinds. The factory picks the entity subclass
 * from the root tag. A schema location set on an entity survives a write and a fresh read. The
 * include node is placed after the information and replaced on a second set. The XPath helpers are
 * evaluated from the document or from a context element.
 */
package cern.fesa.model.entity;

import static cern.fesa.model.TestDocuments.design;
import static cern.fesa.model.TestDocuments.write;
import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FesaEntityTest
{
    @TempDir
    File workspace;

    @Test
    void rootTagChoosesTheEntity() throws Exception
    {
        assertInstanceOf(DesignClass.class, FesaEntityFactory.newFesaEntity(buildDocument("<equipment-model/>")));
        assertInstanceOf(DeployUnit.class, FesaEntityFactory.newFesaEntity(buildDocument("<deploy-unit/>")));
        assertInstanceOf(InstantiationClass.class,
                FesaEntityFactory.newFesaEntity(buildDocument("<instantiation-unit/>")));
        assertInstanceOf(DocumentationClass.class,
                FesaEntityFactory.newFesaEntity(buildDocument("<class-documentation/>")));
        // An unknown root tag fails already in the factory, while a bare deploy-unit is accepted
        // there and fails only when getName looks for its information.
        assertThrows(FesaXmlException.class, () -> FesaEntityFactory.newFesaEntity(buildDocument("<other/>")));
        assertThrows(FesaXmlException.class,
                () -> FesaEntityFactory.newFesaEntity(buildDocument("<deploy-unit/>")).getName());
    }

    @Test
    void schemaIsReadBackAfterWriting() throws Exception
    {
        FesaDocument document = write(this.workspace, "C/src/C.design", design("C", "1.0.0", ""));
        FesaEntity entity = document.read();
        // A freshly written design carries no schema reference, so getSchema throws FesaException.
        assertThrows(FesaException.class, entity::getSchema);

        File schema = new File(this.workspace, "fwk/7.0.0/design.xsd");
        entity.setSchema(schema);
        document.write(entity);

        // A new document over the same file reads back the same schema File and finds the
        // XMLSchema-instance namespace declared on the root.
        FesaEntity reread = new FesaDocument(document).read();
        assertEquals(schema, reread.getSchema());
        assertEquals("http://www.w3.org/2001/XMLSchema-instance",
                reread.getXmlDocument().getDocumentElement().getAttribute("xmlns:xsi"));
    }

    @Test
    void includeNodeIsInsertedAfterTheInformationThenReplaced() throws Exception
    {
        FesaEntity entity = FesaEntityFactory.newFesaEntity(buildDocument(design("C", "1.0.0", "<interface/>")));
        Document document = entity.getXmlDocument();
        // There is no include node until one is set.
        assertNull(entity.getIncludeNode());

        Element first = document.createElement("include");
        entity.setIncludeNode(first);
        // Child index 1 is the slot right after information at index 0 and before interface; this
        // relies on the fixture having no whitespace text between elements.
        assertEquals("include", document.getDocumentElement().getChildNodes().item(1).getNodeName());

        Element second = document.createElement("include");
        second.appendChild(document.createElement("xi:include"));
        // Setting a second include replaces the first, so exactly one include element remains and
        // it is the second one.
        entity.setIncludeNode(second);
        assertEquals(second, entity.getIncludeNode());
        assertEquals(1, document.getElementsByTagName("include").getLength());
    }

    @Test
    void xpathsAreEvaluatedFromTheDocumentOrAContext() throws Exception
    {
        FesaEntity entity = FesaEntityFactory.newFesaEntity(buildDocument(design("C", "1.0.0",
                "<interface><subset-interfaces><subset name='s1'/><subset name='s2'/></subset-interfaces></interface>")));

        // Paths without a leading slash start at the document node, so they name the root first; a
        // path that matches nothing gives an empty list.
        assertEquals(2, entity.getNodes("equipment-model/interface/subset-interfaces/subset").size());
        assertEquals(0, entity.getNodes("equipment-model/data").size());

        Element subsets = entity.getElements("//subset-interfaces").get(0);
        // A union path works as long as it yields one element; here only s2 matches.
        assertEquals("s2", entity.getSingleElement(subsets, "subset[@name='s2']|missing").getAttribute("name"));
        // Context-relative paths may step upward: ".." from a subset gives back subset-interfaces.
        assertEquals(subsets, entity.getSingleElement(entity.getSingleElement(subsets, "subset"), ".."));
        // No match gives null, and so does a null context, instead of throwing.
        assertNull(entity.getSingleElement(subsets, "missing"));
        assertNull(entity.getSingleElement(null, ".."));
        assertEquals(2, entity.getElements(subsets, "*").size());
    }
}
