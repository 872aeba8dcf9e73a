/*
 * Tests the per-account failure counter. Each wrong password raises the count, a correct one
 * removes it, and after three failures even the right password is refused until deleteCount is
 * called. Each test uses its own account name because counts persist between calls on the tool.
 */
package com.dorretia.mmbdf.service.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.tools.api.ILoginCountTool;

import org.junit.jupiter.api.Test;

class LoginCountToolTest {

    private final ILoginCountTool tool = SecurityAPI.loginCountTool();

    @Test
    void failuresAreCountedAndASuccessClearsThem() throws Exception {
        String hash = SecurityAPI.encryptor().hashPassword("Right#1");
        assertFalse(tool.testifyPassword("bob", "wrong", hash));
        assertEquals(1, tool.getCount("bob"));
        // The rest count is the maximum of 3 minus the failures: 3 - 1 = 2.
        assertEquals(2, tool.getRestCount("bob"));

        assertTrue(tool.testifyPassword("bob", "Right#1", hash));
        // A success removes the entry, so getCount gives null rather than 0 and the rest count
        // returns to the full 3.
        assertNull(tool.getCount("bob"));
        assertEquals(3, tool.getRestCount("bob"));
    }

    @Test
    void anAccountIsLockedAfterMaxcountFailures() throws Exception {
        String hash = SecurityAPI.encryptor().hashPassword("Right#1");
        for (int i = 0; i < 3; i++) {
            assertFalse(tool.testifyPassword("carol", "wrong" + i, hash));
        }
        assertEquals(0, tool.getRestCount("carol"));
        assertFalse(tool.checkCount("carol"));
        // At a count of 3, checkCount is false and testifyPassword refuses the right password
        // without recording a fourth failure.
        assertFalse(tool.testifyPassword("carol", "Right#1", hash), "locked, even with the right password");
        assertEquals(3, tool.getCount("carol"));

        tool.deleteCount("carol");
        assertTrue(tool.testifyPassword("carol", "Right#1", hash));
    }
}
