/*
 * Tests the handshake: GET /info and its aliases, then POST /pinfo, in the default and normal uid
 * modes, plus the cases where the server refuses. Settings are changed through EsapiOverride and
 * cleared after each test so they do not carry over.
 */
package com.dorretia.mmbdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * J1 info、J2 pinfo
 */
class HandshakeTest extends ExampleTestBase {

    @AfterEach
    void restore() {
        EsapiOverride.clear();
    }

    @Test
    void infoOpensATokenSessionAndPinfoHandsOverTheKeys() throws Exception {
        SecureClient client = client();
        // s names the session type, t must be present, and c is a Base64 image that ImageIO must
        // be able to read.
        Map<?, ?> data = (Map<?, ?>) client.info("/info").get("data");
        assertEquals("Token", data.get("s"));
        assertNotNull(data.get("t"));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) data.get("c")))));
        // The captcha is read from the cache under the token that info derived, and it has four
        // characters.
        assertEquals(4, client.captcha().length(), "the session id is the MD5 of the public key");

        assertEquals(0, client.pinfo().get("code"));
        // The uid decrypted with the client's own key must equal the one cached under the token.
        // The session key has 32 characters, which is what aesCipher takes.
        assertEquals(SecurityAPI.cacheTool().getHashValue("login_temporary", client.token, "session_uid"), client.uid);
        assertEquals(32, client.key.length());

        assertEquals("Token", ((Map<?, ?>) client().info("/security-info").get("data")).get("s"));
        assertEquals("Token", ((Map<?, ?>) client().info("/ginfo").get("data")).get("s"));
    }

    @Test
    void normalModeAnswersWithTheClientsPublicKeyUnderHashedNames() throws Exception {
        // In normal mode the client sends its own RSA public key instead of an AES key. With
        // hashed names, the answer fields are keyed by MD5 hashes.
        EsapiOverride.set("ESAPI.params.requestUidMode", "normal", "ESAPI.params.infoEnableHashKey", "true");
        SecureClient client = client();
        client.info("/info");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String clientKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        // 客户端公钥分段用服务端公钥加密：r、s、t、u
        int part = clientKey.length() / 4 + 1;
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        String[] names = { "r", "s", "t", "u" };
        for (int i = 0; i < 4; i++) {
            String piece = clientKey.substring(i * part, Math.min(clientKey.length(), (i + 1) * part));
            form.add(names[i], SecureClient.rsa(client.publicKey, piece));
        }
        HttpHeaders headers = client.headers();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<String, Object> answer = client.answer(client.send(HttpMethod.POST, "/pinfo", new HttpEntity<>(form, headers)));

        // t is the third piece. The answer names its fields MD5("u" + t) for the uid and MD5("y" +
        // t) for the key.
        String t = clientKey.substring(2 * part, 3 * part);
        Map<?, ?> data = (Map<?, ?>) answer.get("data");
        String uid = (String) data.get(SecureClient.md5("u" + t));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The uid is RSA-encrypted with the client's public key, so only the test's private key
        // opens it.
        assertEquals(SecurityAPI.cacheTool().getHashValue("login_temporary", client.token, "session_uid"),
                new String(cipher.doFinal(Base64.getDecoder().decode(uid)), "UTF-8"));
        assertNotNull(data.get(SecureClient.md5("y" + t)));
    }

    @Test
    void pinfoNeedsASessionInItsInfoStageAndAllKeys() throws Exception {
        SecureClient none = client();
        HttpHeaders headers = none.headers();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> empty = new LinkedMultiValueMap<>();
        empty.add("r", "");
        // Without a session opened by /info, pinfo returns 4701.
        assertEquals(4701, none.answer(none.send(HttpMethod.POST, "/pinfo", new HttpEntity<>(empty, headers))).get("code"));

        SecureClient client = client();
        client.info("/info");
        headers = client.headers();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<String, Object> answer = client.answer(client.send(HttpMethod.POST, "/pinfo", new HttpEntity<>(empty, headers)));
        // With a session but an empty r and no s or t, pinfo answers code 1 with "请求异常".
        assertEquals(1, answer.get("code"));
        assertEquals("请求异常", answer.get("msg"));

        client.pinfo();
        // After a successful pinfo, the session has left its info stage, so a second pinfo returns
        // 4701.
        assertEquals(4701, client.pinfo().get("code"), "a second pinfo");
    }

    @Test
    void infoOnAConfirmedSessionIsRefused() throws Exception {
        SecureClient client = client();
        assertEquals(0, client.login("admin", "Admin@123").get("code"));
        // Once login confirms the session, calling /info with that token returns 4700.
        assertEquals(4700, client.info("/info").get("code"));
    }
}
