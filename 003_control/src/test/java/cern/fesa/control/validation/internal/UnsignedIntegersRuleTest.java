/*
 * Checks that getSignedType maps uint8_t to int8_t and uint64_t to int64_t, and that it throws
 * FesaException both for a signed type and for a name with no ScalarType constant, such as
 * uint128_t.
 */
package cern.fesa.control.validation.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cern.fesa.model.exception.FesaException;

import org.junit.jupiter.api.Test;

class UnsignedIntegersRuleTest
{
    @Test
    void unsignedTypesMapToTheSignedTypeOfTheSameSize() throws Exception
    {
        assertEquals("int8_t", UnsignedIntegersRule.getSignedType("uint8_t"));
        assertEquals("int64_t", UnsignedIntegersRule.getSignedType("uint64_t"));
        assertThrows(FesaException.class, () -> UnsignedIntegersRule.getSignedType("int32_t"));
        assertThrows(FesaException.class, () -> UnsignedIntegersRule.getSignedType("uint128_t"));
    }
}
