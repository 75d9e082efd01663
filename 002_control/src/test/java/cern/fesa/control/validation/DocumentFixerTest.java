/*
 * Tests that the document fixer obtained from the service locator fills in what hand-written
 * documents lack. Each test writes documents into a temporary workspace, runs the fixer, and reads
 * the entity back. It then checks the schema the entity points at, the href of its include, its
 * generated ids and its class paths, and finally validates it. When an external file the fixer
 * needs is absent, the fixer returns a result carrying an error rather than throwing, and it
 * succeeds once the file is written.
 */
package cern.fesa.control.validation;

import static cern.fesa.control.TestProjects.FESA_VERSION;
import static cern.fesa.control.TestProjects.classHeader;
import static cern.fesa.control.TestProjects.design;
import static cern.fesa.control.TestProjects.designXml;
import static cern.fesa.control.TestProjects.deployUnitXml;
import static cern.fesa.control.TestProjects.instanceXml;
import static cern.fesa.control.TestProjects.messages;
import static cern.fesa.control.TestProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The document fixer of the wiring (the lab's) on documents that lack their schema, includes, class
 * paths and ids.
 */
class DocumentFixerTest
{
    /**
     * Every generated id must match this pattern: an underscore, exactly twelve digits, another
     * underscore, then one or more digits. String.matches requires the whole attribute to fit it.
     */
    private static final String GENERATED_ID = "_\\d{12}_\\d+";

    /**
     * JUnit gives each test a fresh temporary directory, so no project or generated file carries
     * over between tests.
     */
    @TempDir
    File workspace;

    private DocumentFixer fixer;

    @BeforeEach
    void lookUpTheFixer()
    {
        fixer = ServiceLocator.getService(DocumentFixer.class);
        // Pins the wiring to the lab implementation; the expectations below hold for that class.
        assertInstanceOf(LabDocumentFixer.class, fixer);
    }

    private static String include(FesaEntity entity) throws Exception
    {
        // The cast makes the test fail with ClassCastException unless the include node's first
        // child is an element, for example a whitespace text node.
        return ((Element) entity.getIncludeNode().getFirstChild()).getAttribute("href");
    }

    @Test
    void fixesTheSchemaIncludesAndIdsOfADesign() throws Exception
    {
        // Comp gets a project but no generated composed view, so the first fix below must report
        // the missing view.
        design(workspace, "Comp", "");
        FesaDocument main = write(workspace, "Main/src/Main.design", designXml("Main", "", "<relationship>"
                + classHeader("composition", "Comp") + "</relationship><interface><acquisition-property name='Acq'/>"
                + "</interface><custom-types><enum name='E'><item symbol='A' value='0'/></enum></custom-types>"));

        // The composed class has no generated view yet.
        assertTrue(fixer.fix(main).error.getMessage().startsWith("External document composed-view.xml for Comp v1.0.0 not found."));

        // Once the view exists, the same call succeeds, and the include href becomes the view's
        // absolute path.
        File view = write(workspace, "Comp/generated/xml/composed-view.xml", "<composed-view/>");
        assertTrue(fixer.fix(main).isOk());

        DesignClass fixed = (DesignClass) main.read();
        assertEquals(ResourceLocator.getInstance().getDesignClassSchema(FESA_VERSION), fixed.getSchema());
        assertEquals(view.getAbsolutePath(), include(fixed));
        assertTrue(fixed.getPropertyByName("Acq").getAttribute("id").matches(GENERATED_ID));
        assertTrue(fixed.getEnumItemElements().get(0).getAttribute("id").matches(GENERATED_ID));
        // Fixing the already fixed entity again must leave it clean, so the fixer does not keep
        // rewriting a complete document.
        assertFalse(fixer.fix(fixed, main.getParentFile()).dirty);

        // The fixed design passes the schema, its include expanded.
        assertFalse(Validator.containsError(new Validator().validate(main, false)));
    }

    @Test
    void fixesTheSchemaIncludesClassPathsAndIdsOfADeployUnit() throws Exception
    {
        design(workspace, "P", "");
        // The scheduling view is written before the fix, so the deploy unit's include can resolve
        // on the first try.
        File view = write(workspace, "P/generated/xml/scheduling-view.xml", "<scheduling/>");
        FesaDocument deployUnit = write(workspace, "Du/src/Du.deploy", deployUnitXml("Du", "", classHeader("class", "P")
                + "<scheduler><concurrency-layer name='L1'/></scheduler>"));

        assertTrue(fixer.fix(deployUnit).isOk());

        DeployUnit fixed = (DeployUnit) deployUnit.read();
        assertEquals(ResourceLocator.getInstance().getDeployUnitSchema(FESA_VERSION), fixed.getSchema());
        assertEquals(view.getAbsolutePath(), include(fixed));
        // The class path is compared with the canonical path of project P, so symbolic links in
        // the temporary path are resolved.
        assertEquals(new File(workspace, "P").getCanonicalPath(), fixed.getClassHeader("P").getPath());
        assertTrue(fixed.getConcurrencyLayerElements().get(0).getAttribute("id").matches(GENERATED_ID));
        // An empty message list means neither errors nor warnings, which is stricter than
        // Validator.containsError.
        assertEquals(Collections.emptyList(), messages(new Validator().validate(deployUnit, false)));
    }

    @Test
    void pointsAnInstanceAtTheGeneratedSchemaOfItsFec() throws Exception
    {
        FesaDocument instance = write(workspace, "Du/src/test/fec1/fec1.instance", instanceXml("Du", "",
                "<P><device-instance name='d1'/></P>"));
        // The expected schema path is built from the project and the fec1 folder the instance sits
        // in: Du/src/test/fec1 maps to Du/generated/xml/fec1-InstantiationSchemaFEC.xsd.
        File schema = new File(workspace, "Du/generated/xml/fec1-InstantiationSchemaFEC.xsd");

        assertEquals("Could not fix document: Schema " + schema + " not found", fixer.fix(instance).error.getMessage());

        schema.getParentFile().mkdirs();
        // An empty schema element is enough for the fix to succeed; its content is not checked by
        // this test.
        Files.writeString(schema.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>");
        assertTrue(fixer.fix(instance).isOk());
        assertEquals(schema, ((InstantiationClass) instance.read()).getSchema());
    }
}
