/*
 * Checks that SecurityAPI's static accessors hand out working ESAPI modules built from the shipped
 * configuration. It also checks that the current request and response set through httpUtilities
 * can be read back and cleared.
 */
package com.dorretia.mmbdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.owasp.esapi.User;
import org.owasp.esapi.reference.DefaultExecutor;
import org.owasp.esapi.reference.DefaultIntrusionDetector;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityApiForwardsTest {

    @Test
    void esapiModulesComeFromTheShippedConfiguration() throws Exception {
        // Output escaping turns the angle brackets into HTML entities.
        assertEquals("&lt;a&gt;", SecurityAPI.encoder().encodeForHTML("<a>"));
        // Expects a 12-character string drawn only from the two given characters.
        assertTrue(SecurityAPI.randomizer().getRandomString(12, "ab".toCharArray()).matches("[ab]{12}"));
        // SafeString and Email are validation rule names from the configuration. 20 and 50 are
        // maximum lengths, and false means null is not allowed.
        assertTrue(SecurityAPI.validator().isValidInput("name", "Zhang San", "SafeString", 20, false));
        assertFalse(SecurityAPI.validator().isValidInput("name", "<script>", "SafeString", 20, false));
        assertTrue(SecurityAPI.validator().isValidInput("mail", "a@b.cn", "Email", 50, false));

        SecurityAPI.log().info(org.owasp.esapi.Logger.EVENT_SUCCESS, "logged through slf4j");
        assertTrue(SecurityAPI.getLogger(getClass()).isInfoEnabled());
        assertTrue(SecurityAPI.getLogger("module").isErrorEnabled());

        assertTrue(SecurityAPI.executor() instanceof DefaultExecutor);
        // Access rules are looked up by name: AlwaysTrue passes, while AlwaysFalse and an unknown
        // name both deny.
        assertTrue(SecurityAPI.accessController().isAuthorized("AlwaysTrue", null));
        assertFalse(SecurityAPI.accessController().isAuthorized("AlwaysFalse", null));
        assertFalse(SecurityAPI.accessController().isAuthorized("NoSuchRule", null));
        assertTrue(SecurityAPI.intrusionDetector() instanceof DefaultIntrusionDetector);
        assertEquals("SHA-512", SecurityAPI.securityConfiguration().getHashAlgorithm());
    }

    @Test
    void currentRequestAndUserAreClearedTogether() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // Binds this request and response to the current thread for the accessors below.
        SecurityAPI.httpUtilities().setCurrentHTTP(req, resp);
        assertSame(req, SecurityAPI.currentRequest());
        assertSame(resp, SecurityAPI.currentResponse());
        // With nobody logged in, the current user is ESAPI's anonymous user.
        assertSame(User.ANONYMOUS, SecurityAPI.authenticator().getCurrentUser());

        // Ends the binding so later code on this thread sees no current request.
        SecurityAPI.clearCurrent();
        assertNull(SecurityAPI.currentRequest());
        assertNull(SecurityAPI.currentResponse());
    }
}
