/*
 * Tests ConstantsView, which evaluates the constants of a design. A constant's value may name
 * other constants and use arithmetic. Evaluation happens when the view is built, so cycles and
 * malformed expressions fail the constructor.
 */
package cern.fesa.model.xml;

import static cern.fesa.model.TestDocuments.design;
import static cern.fesa.model.xml.XmlUtils.buildDocument;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.entity.DesignClass;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ConstantsViewTest
{
    private static DesignClass designWith(String constants) throws Exception
    {
        // The constants go inside custom-types of a design named C at version 1.0.0.
        return new DesignClass(buildDocument(design("C", "1.0.0", "<custom-types>" + constants + "</custom-types>")));
    }

    @Test
    void evaluatesReferencesAndArithmetic() throws Exception
    {
        // SIZE uses HALF, which is declared after it, so declaration order does not matter. For
        // int32_t, 17 / 2 truncates to 8, giving SIZE = 2 * (8 + 1) = 18; RATIO is 8 / 16.0 = 0.5.
        ConstantsView view = new ConstantsView(designWith("<constant name=\"SIZE\" type=\"int32_t\" value=\"2 * (HALF + 1)\"/>"
                + "<constant name=\"HALF\" type=\"int32_t\" value=\"17 / 2\"/>"
                + "<constant name=\"RATIO\" type=\"double\" value=\"HALF / 16.0\"/>"
                + "<constant name=\"ON\" type=\"bool\" value=\"true\"/>"
                + "<constant name=\"LABEL\" type=\"string\" value=\"SIZE\"/>"), null);

        Map<String, String> values = new HashMap<>();
        for (Element constant : view.getDesignConstants())
        {
            // Results are keyed by each constant's name attribute.
            values.put(constant.getAttribute("name"), view.getEvaluatedValue(constant));
        }
        // LABEL is a string, so its value "SIZE" stays literal text and is not resolved.
        assertEquals(Map.of("SIZE", "18", "HALF", "8", "RATIO", "0.5", "ON", "true", "LABEL", "SIZE"), values);
        // Index 4 is LABEL, the fifth constant declared.
        assertEquals("string", view.getType(view.getDesignConstants().get(4)));
    }

    @Test
    void aCycleOrBadArithmeticFailsTheView() throws Exception
    {
        DesignClass cycle = designWith("<constant name=\"A\" type=\"int32_t\" value=\"B\"/>"
                + "<constant name=\"B\" type=\"int32_t\" value=\"A + 1\"/>");
        // A needs B and B needs A, so the cycle is detected while the view is built.
        assertThrows(IllegalStateException.class, () -> new ConstantsView(cycle, null));
        DesignClass bad = designWith("<constant name=\"A\" type=\"int32_t\" value=\"(1 + 2\"/>");
        // An unclosed parenthesis gives IllegalArgumentException, which is distinct from the
        // cycle's IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> new ConstantsView(bad, null));
    }
}
