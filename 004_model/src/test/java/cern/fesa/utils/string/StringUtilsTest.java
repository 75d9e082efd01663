/*
 * Tests StringUtils: replacing named parameters in text, with the default ${...} delimiters or
 * custom ones, and capitalising the first letter of a word.
 */
package cern.fesa.utils.string;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringUtilsTest
{
    @Test
    void replacesParametersWithDefaultAndCustomDelimiters()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("FESA_RELEASE", "7.4.0");
        params.put("FESA_VERSION", "5.0.2");

        // Every occurrence is replaced, and the unknown ${OTHER} is left unchanged.
        assertEquals("/7.4.0/templates/${OTHER}/7.4.0",
                StringUtils.replaceParameters("/${FESA_RELEASE}/templates/${OTHER}/${FESA_RELEASE}", params));
        // With "(" and ")" as delimiters, only (FESA_VERSION) is replaced; the ${...} form is left
        // as it is.
        assertEquals("/opt/fex/5.0.2/bin/fex ${FESA_VERSION}",
                StringUtils.replaceParameters("/opt/fex/(FESA_VERSION)/bin/fex ${FESA_VERSION}", params, "(", ")"));
    }

    @Test
    void capitalizesTheFirstLetterOnly()
    {
        // Only the first character changes; the inner capital S is kept.
        assertEquals("VoltageSet", StringUtils.capitalizeFirstLetter("voltageSet"));
    }
}
