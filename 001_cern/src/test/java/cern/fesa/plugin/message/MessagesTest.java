/*
 * Checks that every Message and ErrorMessage key resolves to text that is not blank, and that
 * error texts fill their placeholders in argument order.
 */
package cern.fesa.plugin.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MessagesTest
{
    @Test
    void everyKeyHasItsText()
    {
        for (Message key : Message.values())
        {
            // The key name is the failure message, so a failing run names the key without text.
            assertFalse(Messages.get(key).isBlank(), key.name());
        }
        for (ErrorMessage key : ErrorMessage.values())
        {
            assertFalse(Messages.getError(key).isBlank(), key.name());
        }
    }

    @Test
    void errorTextsTakeTheirArgumentsInOrder()
    {
        assertEquals("The directory /no/such does not exist.", Messages.getError(ErrorMessage.INVALID_PATH, "/no/such"));
        // Two arguments passed as an Object array fill the first and second placeholder in that
        // order.
        assertEquals("Deploy-unit name must match the pattern [A-Z][A-Za-z0-9_]*.",
                Messages.getError(ErrorMessage.NAME_INCORRECT, new Object[] { "Deploy-unit name", "[A-Z][A-Za-z0-9_]*" }));
    }
}
