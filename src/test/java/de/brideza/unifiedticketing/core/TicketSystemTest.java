/*
 * Checks that configuration values are stored as strings and read back as booleans only when
 * asked.
 */
package de.brideza.unifiedticketing.core;

import org.junit.jupiter.api.Test;

import static de.brideza.unifiedticketing.core.TicketSystem.ConfigurationOptions.RETURN_NULL_ON_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TicketSystemTest {

    @Test
    void configIsParsedAsBooleanWhenRead() {
        TicketSystem<?, ?, ?, ?> system = TicketSystem.fromUri("unifiedticketing:github:host::o:r");
        // Unset reads as null and as false; TRUE counts as true in any case, other words such as
        // yes as false, and a boolean value is stored as its text.
        assertNull(system.getConfigValue(RETURN_NULL_ON_ERROR));
        assertFalse(system.getConfigTrue(RETURN_NULL_ON_ERROR));
        assertTrue(system.config(RETURN_NULL_ON_ERROR, "TRUE").getConfigTrue(RETURN_NULL_ON_ERROR));
        assertFalse(system.config(RETURN_NULL_ON_ERROR, "yes").getConfigTrue(RETURN_NULL_ON_ERROR));
        assertEquals("false", system.config(RETURN_NULL_ON_ERROR, false).getConfigValue(RETURN_NULL_ON_ERROR));
    }
}
