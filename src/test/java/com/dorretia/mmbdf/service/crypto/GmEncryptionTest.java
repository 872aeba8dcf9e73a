/*
 * Before each test, switches the ESAPI settings to GMEncryptorTool and GmEncryptor, and clears
 * them after each test. The first test then drives the tool's AES, RSA and digest methods through
 * SecurityAPI as SM4, SM2 and SM3. The second runs both SecurityEncryptor implementations through
 * encryption, byte round trips and password hashing.
 */
package com.dorretia.mmbdf.service.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.crypto.api.SecurityEncryptor;
import com.dorretia.mmbdf.service.security.tools.GMEncryptorTool;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 国密实现：配置换成 GMEncryptorTool 与 GmEncryptor 后经 SecurityAPI 调用
 */
class GmEncryptionTest {

    @BeforeEach
    void useGm() {
        EsapiOverride.set("ESAPI.encryptorTool", GMEncryptorTool.class.getName(),
                "ESAPI.securityEncryptor", GmEncryptor.class.getName());
    }

    @AfterEach
    void restore() {
        EsapiOverride.clear();
    }

    @Test
    void sm4Sm2AndSm3ThroughTheEncryptorTool() throws Exception {
        IEncryptorTool tool = SecurityAPI.encryptTool();
        assertTrue(tool instanceof GMEncryptorTool);

        String key = tool.generateAesKey();
        String iv = tool.generateAesIv();
        // The key and the IV are each 32 lowercase hex digits, that is 16 bytes.
        assertTrue(key.matches("[0-9a-f]{32}") && iv.matches("[0-9a-f]{32}"));
        String cipher = tool.encryptByAes("国密 SM4", key, iv);
        assertEquals("国密 SM4", tool.decryptByAes(cipher, key, iv));
        // The same key and IV on the UTF-8 bytes give the same cipher. So encryption is
        // deterministic for a fixed IV, and the string overload encodes as UTF-8.
        assertEquals(cipher, tool.encryptByAes("国密 SM4".getBytes(StandardCharsets.UTF_8), key, iv));
        // Decrypting under a freshly generated key throws rather than returning a string.
        assertThrows(Exception.class, () -> tool.decryptByAes(cipher, tool.generateAesKey(), iv));

        Map<String, String> pair = tool.generateRsaKeyPair();
        // The public key is 04 followed by 128 hex digits: an uncompressed point whose two
        // coordinates are 64 hex digits each.
        assertTrue(pair.get("publicKey").matches("04[0-9a-f]{128}"));
        String sm2 = tool.encryptByRsa(pair.get("publicKey"), key);
        // Two encryptions of the same text differ.
        assertNotEquals(sm2, tool.encryptByRsa(pair.get("publicKey"), key), "SM2 is randomised");
        assertEquals(key, tool.decryptByRsa(pair.get("privateKey"), sm2));
        // A private key from a different pair cannot decrypt.
        assertThrows(Exception.class, () -> tool.decryptByRsa(tool.generateRsaKeyPair().get("privateKey"), sm2));

        // GB/T 32905 的示例：SM3("abc")
        String abc = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(abc, tool.degist("abc"));
        // The two-argument form digests the string before the bytes, so "ab" followed by "c"
        // hashes the same as "abc".
        assertEquals(abc, tool.degist("c".getBytes(StandardCharsets.UTF_8), "ab"));
        // The comparison ignores hex case.
        assertTrue(tool.checkDegist("abc", abc.toUpperCase()));
        assertFalse(tool.checkDegist("abd", abc));
    }

    @Test
    void bothSecurityEncryptorsEncryptAndHashPasswords() throws Exception {
        // Each pass overrides the implementation setting again; the AfterEach method clears it
        // once the test ends.
        for (String impl : new String[] { EsapiEncryptor.class.getName(), GmEncryptor.class.getName() }) {
            EsapiOverride.set("ESAPI.securityEncryptor", impl);
            SecurityEncryptor encryptor = SecurityAPI.encryptor();
            assertEquals(impl, encryptor.getClass().getName());

            String cipher = encryptor.encrypt("明文 plain");
            assertNotEquals("明文 plain", cipher);
            assertEquals("明文 plain", encryptor.decrypt(cipher));
            byte[] bytes = { 1, 2, 3, 4, 5 };
            // Byte arrays round-trip too and are compared through Arrays.toString.
            assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(encryptor.decrypt(encryptor.encrypt(bytes))));

            String hashed = encryptor.hashPassword("Passw0rd!");
            assertTrue(encryptor.checkPassword("Passw0rd!", hashed));
            assertFalse(encryptor.checkPassword("passw0rd!", hashed));

            // hash gives the same output for the same value and salt, and a different one when
            // only the salt changes.
            assertEquals(encryptor.hash("value", "salt1"), encryptor.hash("value", "salt1"));
            assertNotEquals(encryptor.hash("value", "salt1"), encryptor.hash("value", "salt2"));
        }
    }
}
