/*
 * Tests the encryption tool in two ways. First it checks AES and RSA round trips with explicit
 * keys, and MD5 digests with and without a salt. Then it checks the session-bound forms, in which
 * DataEcryptUtils and the shorter tool methods take the AES key, IV and RSA pair stored through
 * the session tool. The session is set inside a test and cleared after every test, so its keys
 * never carry over into the next one.
 */
package com.dorretia.mmbdf.service.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.utils.DataEcryptUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class EncryptorToolTest {

    private final IEncryptorTool tool = SecurityAPI.encryptTool();

    @AfterEach
    void unbind() {
        // JUnit runs this after each test, even one that fails midway while a session is still
        // set.
        SecurityAPI.sessionTool().clearSession();
    }

    @Test
    void aesAndRsaRoundTripsAndMd5Digests() throws Exception {
        String key = tool.generateAesKey();
        String iv = tool.generateAesIv();
        // The generated key is 32 lowercase hex digits.
        assertTrue(key.matches("[0-9a-f]{32}"));
        String cipher = tool.encryptByAes("数据 data", key, iv);
        assertEquals("数据 data", tool.decryptByAes(cipher, key, iv));
        // Encrypting the UTF-8 bytes gives the same cipher as encrypting the string. So the string
        // is taken as UTF-8, and with a fixed key and IV the result is repeatable.
        assertEquals(cipher, tool.encryptByAes("数据 data".getBytes(StandardCharsets.UTF_8), key, iv));

        Map<String, String> pair = tool.generateRsaKeyPair();
        String rsa = tool.encryptByRsa(pair.get(IEncryptorTool.PUBLIC_KEY), key);
        assertEquals(key, tool.decryptByRsa(pair.get(IEncryptorTool.PRIVATE_KEY), rsa));

        // degist returns the lowercase hex MD5 of the text. The salted byte form must equal the
        // digest of the salt placed before the text: "salt" + "abc" gives "saltabc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", tool.degist("abc"));
        assertEquals(tool.degist("saltabc"), tool.degist("abc".getBytes(StandardCharsets.UTF_8), "salt"));
        assertTrue(tool.checkDegist("abc", "900150983cd24fb0d6963f7d28e17f72"));
        assertFalse(tool.checkDegist("abd", "900150983cd24fb0d6963f7d28e17f72"));
    }

    @Test
    void dataIsEncryptedWithTheKeyOfTheCurrentSession() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("x-token", "encryptor-test-session");
        // The session is started from a request carrying an x-token header, and the key, IV and
        // RSA pair set next are stored in it.
        SecurityAPI.sessionTool().initSession(req);
        String key = tool.generateAesKey();
        String iv = tool.generateAesIv();
        SecurityAPI.sessionTool().setAesKey(key);
        SecurityAPI.sessionTool().setAesIv(iv);

        String cipher = DataEcryptUtils.encryptData("身份证 110101");
        // DataEcryptUtils encrypts with the session's key and IV, so its output matches
        // encryptByAes called with the same pair.
        assertEquals(tool.encryptByAes("身份证 110101", key, iv), cipher);
        assertEquals("身份证 110101", DataEcryptUtils.decryptData(cipher));
        // Decrypting a string that encryptByAes never produced must throw rather than return an
        // empty value.
        assertThrows(RuntimeException.class, () -> DataEcryptUtils.decryptData("bm90IGEgY2lwaGVy"), "a failure is not an empty value");

        Map<String, String> pair = tool.generateRsaKeyPair();
        SecurityAPI.sessionTool().setPublicKey(pair.get(IEncryptorTool.PUBLIC_KEY));
        SecurityAPI.sessionTool().setPrivateKey(pair.get(IEncryptorTool.PRIVATE_KEY));
        // The one-argument RSA methods take the public and private key from the session.
        assertEquals(key, tool.decryptByRsa(tool.encryptByRsa(key)), "the session's RSA pair round-trips");

        SecurityAPI.sessionTool().clearSession();
        // Once the session is cleared, session-bound encryption and decryption both throw instead
        // of using some other key.
        assertThrows(RuntimeException.class, () -> DataEcryptUtils.encryptData("身份证 110101"), "no session, no key");
        assertThrows(RuntimeException.class, () -> tool.decryptByAes(cipher));
    }

    @Test
    void aWrongAesKeyDoesNotGiveThePlainText() throws Exception {
        String cipher = tool.encryptByAes("secret", tool.generateAesKey(), tool.generateAesIv());
        String other = tool.generateAesKey();
        String plain;
        try {
            // Decrypting with a fresh key and IV may either throw or produce garbage; the only
            // outcome not allowed is the original text.
            plain = tool.decryptByAes(cipher, other, tool.generateAesIv());
        } catch (Exception e) {
            plain = null;
        }
        assertNotEquals("secret", plain);
    }
}
