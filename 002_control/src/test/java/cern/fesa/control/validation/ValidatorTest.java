/*
 * Exercises the Validator's schema step and its fix flag. Three kinds of document stop at the
 * schema step: one that fails the schema, one that is not well formed, and one whose include
 * cannot be loaded. They are reported with cvc- errors or FATAL messages, and no rule runs. A rule
 * that throws becomes a single ERROR naming it, and the other rules still report. With the fix
 * flag set, the rules may rewrite the document, which the tests observe by reading through a new
 * FesaDocument. One test checks that the shared grammar pool returns each framework schema handed
 * to it.
 */
package cern.fesa.control.validation;

import static cern.fesa.control.TestProjects.assertReported;
import static cern.fesa.control.TestProjects.design;
import static cern.fesa.control.TestProjects.designXml;
import static cern.fesa.control.TestProjects.deployUnit;
import static cern.fesa.control.TestProjects.instance;
import static cern.fesa.control.TestProjects.messages;
import static cern.fesa.control.TestProjects.operationalDesign;
import static cern.fesa.control.TestProjects.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestProjects;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.InstantiationClass;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validator's schema step, and its fix flag, through the wiring.
 */
class ValidatorTest
{
    @TempDir
    File workspace;

    private final Validator validator = new Validator();

    @Test
    void aDocumentOfTheSchemaPassesTheSchemaAndRuleFileSteps() throws Exception
    {
        // A document from operationalDesign must pass both the schema step and every rule without
        // a single message.
        FesaDocument design = operationalDesign(workspace, "Valid", "", "");

        assertEquals(Collections.emptyList(), messages(validator.validate(design, false)));
    }

    @Test
    void aBrokenStructureFailsTheSchemaStepAndStopsBeforeTheRules() throws Exception
    {
        // An unknown scalar type and a property without name; the missing lab properties would
        // give rule warnings if the rules ran.
        FesaDocument design = design(workspace, "Broken", "<interface><acquisition-property>"
                + "<value-item name='v' direction='out'><scalar type='uint128_t'/></value-item>"
                + "</acquisition-property></interface>");

        List<FesaDocumentError> errors = validator.validate(design, false);
        assertReported(errors, "ERROR: cvc-complex-type.4: Attribute 'name' must appear on element 'acquisition-property'",
                "ERROR: cvc-attribute.3: The value 'uint128_t' of attribute 'type' on element 'scalar'");
        // Every message must start with "ERROR: cvc-", so no rule message leaked through. The
        // whole list serves as the failure text.
        assertTrue(messages(errors).stream().allMatch(m -> m.startsWith("ERROR: cvc-")), messages(errors).toString());
        assertTrue(Validator.containsError(errors));
    }

    @Test
    void documentsWithoutSchemaOrNotWellFormedOrWithAMissingIncludeAreRejected() throws Exception
    {
        // designXml is written directly rather than through design, so the document refers to no
        // schema, and the root element has no declaration (cvc-elt.1).
        FesaDocument noSchema = write(workspace, "NoSchema/src/NoSchema.design", designXml("NoSchema", "", ""));
        assertReported(validator.validate(noSchema, false), "ERROR: cvc-elt.1");

        // The document ends inside information, so the parser stops with a FATAL message rather
        // than a schema error.
        FesaDocument notWellFormed = write(workspace, "Cut/src/Cut.design", "<equipment-model><information>");
        assertReported(validator.validate(notWellFormed, false),
                "FATAL: XML document structures must start and end within the same entity.");

        // The href points to a composed view in a project that does not exist in the workspace, so
        // XInclude fails before the schema step.
        FesaDocument missingInclude = design(workspace, "Incl", "<include><xi:include "
                + "xmlns:xi='http://www.w3.org/2001/XInclude' href='" + workspace + "/Other/generated/xml/composed-view.xml'/>"
                + "</include>");
        assertReported(validator.validate(missingInclude, false), "FATAL: An 'include' failed");
    }

    @Test
    void aRuleThatFailsIsReportedAsAnErrorAndTheOtherRulesStillRun() throws Exception
    {
        // MissingNotificationRule fails on a setting property without set action.
        FesaDocument design = design(workspace, "NoSetAction", "<interface><setting-property name='S'/></interface>");

        // The throwing rule is reported as "<rule> failed: <its message>", and the Version warning
        // from another rule shows that validation went on.
        assertReported(validator.validate(design, false),
                "ERROR: MissingNotificationRule failed: Could not execute missing notification rule",
                "WARNING: The property 'Version' is missing in NoSetAction.");
    }

    @Test
    void theFixFlagLetsTheRulesRepairTheDocumentFirst() throws Exception
    {
        // The timing domain follows from the accelerator; an empty zone becomes the accelerator's first.
        FesaDocument instance = instance(workspace, "Du", "fec1", "<P><device-instance name='d1' state='operational'>"
                + "<configuration><timingDomain value=''/><accelerator value='SIS18'/><acceleratorZone value=''/>"
                + "<mainMuxCriterion value='NONE'/><cycleBound value='false'/></configuration></device-instance></P>");

        // Without the fix flag, the empty timing domain is no error, and the document still holds
        // the empty value.
        assertFalse(Validator.containsError(validator.validate(instance, false)));
        assertEquals("", ((InstantiationClass) instance.read()).getTimingDomainElements().get(0).getAttribute("value"));

        // With the fix flag, the same document yields no message at all.
        assertEquals(Collections.emptyList(), messages(validator.validate(instance, true)));
        // Reading through a new FesaDocument built from instance shows the repaired values.
        InstantiationClass fixed = (InstantiationClass) new FesaDocument(instance).read();
        assertEquals("SIS", fixed.getTimingDomainElements().get(0).getAttribute("value"));
        // getSingleElement with //acceleratorZone from the root returns the first zone in the
        // document, the only one here.
        assertEquals("SIS18_EXTRACTION", fixed.getSingleElement(fixed.getXmlDocument().getDocumentElement(),
                "//acceleratorZone").getAttribute("value"));
    }

    @Test
    void eachFrameworkSchemaThatTheParserPassesIsServedFromThePool() throws Exception
    {
        // Validating a design and a deploy unit gives the parser both framework schemas, which the
        // singleton pool then holds under each schema file's URI.
        validator.validate(operationalDesign(workspace, "Valid", "", ""), false);
        validator.validate(deployUnit(workspace, "Du", ""), false);
        FesaGrammarPool pool = FesaGrammarPool.getInstance();
        Grammar[] grammars = { pool.retrieveGrammar(description(ResourceLocator.getInstance().getDesignClassSchema(
                TestProjects.FESA_VERSION))), pool.retrieveGrammar(description(ResourceLocator.getInstance()
                        .getDeployUnitSchema(TestProjects.FESA_VERSION))) };

        // Both at once, as the parser passes a schema with its imports
        pool.clear();
        // The pool gets both grammars in one call, and each must come back as the same object when
        // looked up by its own description.
        pool.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI, grammars);
        for (Grammar grammar : grammars)
        {
            assertSame(grammar, pool.retrieveGrammar(grammar.getGrammarDescription()));
        }
    }

    @Test
    void theFixGoesOnPastADeviceWithoutAcceleratorZone() throws Exception
    {
        // d0 has no acceleratorZone element at all and comes before d1, which needs repair.
        FesaDocument instance = instance(workspace, "Du", "fec1", "<P><device-instance name='d0' state='operational'>"
                + "<configuration><timingDomain value='SIS'/><accelerator value='SIS18'/></configuration></device-instance>"
                + "<device-instance name='d1' state='operational'><configuration><timingDomain value=''/>"
                + "<accelerator value='SIS18'/><acceleratorZone value=''/></configuration></device-instance></P>");

        validator.validate(instance, true);
        // Index 1 is d1; SIS there shows that the repair went on past d0.
        assertEquals("SIS", ((InstantiationClass) new FesaDocument(instance).read()).getTimingDomainElements().get(1)
                .getAttribute("value"));
    }

    private static XSDDescription description(File schema)
    {
        // The lookup key carries only the schema file's URI as its expanded system id.
        XSDDescription description = new XSDDescription();
        description.setExpandedSystemId(schema.toURI().toString());
        return description;
    }
}
