/*
 * Runs business requests through the whole filter chain, after a fresh admin login before each
 * test. It covers encrypted form and JSON parameters, the encrypted and signed answer, response
 * headers, replay and time-window refusals, integrity, referer and origin checks, failures raised
 * inside the chain, and multipart checks with their audit rows. The codes asserted are 470 (replay
 * or time), 471 (integrity), 473 (referer), 476 (a value that cannot be decrypted) and 1 (an
 * answer that could not be encrypted).
 */
package com.dorretia.mmbdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.AuditRows;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * J6 - J12、J14、J17：登录后的业务请求经示例的过滤器链
 */
class ProtectionTest extends ExampleTestBase {

    private SecureClient client;

    @BeforeEach
    void login() throws Exception {
        client = client();
        assertEquals(0, client.login("admin", "Admin@123").get("code"));
    }

    @Test
    void encryptedFormParametersArriveDecryptedAndCleanedAndTheAnswerIsEncryptedAndSigned() throws Exception {
        // The query's values are URL-encoded and it travels only inside p1. The appended pad=YWI=
        // keeps its raw '=' in the value.
        MultiValueMap<String, String> params = client.encrypted(SecureClient.query(
                "name", "<b onclick=\"steal()\">张三</b><script>x()</script>😀", "q", "1 union select 2") + "&pad=YWI=");
        ResponseEntity<String> resp = client.form("/api/business", params);

        // The body does not start with '{', and header b carries the response signature that
        // answer checks before decrypting.
        assertNotEquals('{', resp.getBody().charAt(0), "the body is encrypted");
        assertTrue(resp.getHeaders().containsKey("b"));
        assertEquals("nosniff", resp.getHeaders().getFirst("X-Content-Type-Options"));
        assertEquals("1; mode=block", resp.getHeaders().getFirst("X-XSS-Protection"));
        Map<?, ?> data = (Map<?, ?>) client.answer(resp).get("data");
        // Attributes and the script element are dropped, angle brackets become fullwidth, and the
        // emoji is removed. "union" and "select" are removed but their spaces stay, so "1 union
        // select 2" becomes "1   2" with three spaces.
        assertEquals(Collections.singletonList("＜b＞张三＜/b＞"), data.get("name"));
        assertEquals(Collections.singletonList("1   2"), data.get("q"));
        assertEquals(Collections.singletonList("YWI="), data.get("pad"), "an unencoded = stays in the value");
        // p1 does not reach the controller. The decrypted parameters take its place.
        assertNull(data.get("p1"));
    }

    @Test
    void encryptedJsonBodyIsReplacedByThePlainCleanedOne() throws Exception {
        // The encrypted JSON travels as body fields p1, p2 and p3. The controller receives the
        // cleaned plain object, in which age is still a number.
        Map<String, Object> body = new HashMap<>(client.encrypted("{\"name\":\"<i>李四</i>😀\",\"age\":30}").toSingleValueMap());
        Map<String, Object> answer = client.answer(client.json("/api/business", body));
        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "＜i＞李四＜/i＞");
        expected.put("age", 30);
        assertEquals(expected, answer.get("data"));
    }

    @Test
    void replayedChangedAndForeignRequestsAreRefused() throws Exception {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("name", "王五");
        assertEquals(0, client.answer(client.form("/api/business", params)).get("code"));
        // Sending the same entity again, with the same t and u, is refused with 470.
        assertEquals(470, client.answer(client.replay()).get("code"));

        HttpHeaders headers = client.signed("/api/business", "王五");
        // t is moved 120000 ms into the past after a and b were computed with the current time.
        headers.set("t", String.valueOf(System.currentTimeMillis() - 120_000));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        assertEquals(470, client.answer(client.send(HttpMethod.POST, "/api/business", new HttpEntity<>(params, headers)))
                .get("code"), "outside the time window");

        headers = client.signed("/api/business", "王五");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> changed = new LinkedMultiValueMap<>();
        changed.add("name", "赵六");
        // b covers 王五 but the body carries 赵六, so the request gets 471.
        assertEquals(471, client.answer(client.send(HttpMethod.POST, "/api/business", new HttpEntity<>(changed, headers)))
                .get("code"));

        client.referer = "http://localhost.evil.example.com/page";
        // A referer whose host only begins with localhost is refused with 473.
        assertEquals(473, client.answer(client.form("/api/business", params)).get("code"), "a host that only begins with an allowed entry");
        client.referer = "http://evil.example.com/page";
        client.origin = "http://localhost:3000";
        ResponseEntity<String> foreign = client.form("/api/business", params);
        assertEquals(473, client.answer(foreign).get("code"));
        // Even on a refusal, an allowed Origin is echoed in Access-Control-Allow-Origin. An origin
        // containing a quote gets no such header.
        assertEquals("http://localhost:3000", foreign.getHeaders().getAccessControlAllowOrigin());
        client.origin = "http://x.cn'";
        assertNull(client.form("/api/business", params).getHeaders().getAccessControlAllowOrigin());
    }

    @Test
    void anAnswerThatCannotBeEncryptedIsNotSentInPlain() throws Exception {
        MockHttpServletRequest session = new MockHttpServletRequest();
        session.addHeader("x-token", client.token);
        SecurityAPI.sessionTool().initSession(session);
        // Replaces this session's AES key with a two-character value. The answer must then carry
        // code 1 and must not contain the plain data.
        SecurityAPI.sessionTool().setAesKey("密钥");
        SecurityAPI.sessionTool().clearSession();

        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("name", "机密");
        ResponseEntity<String> resp = client.form("/api/business", params);
        assertFalse(resp.getBody().contains("机密"), resp.getBody());
        assertEquals(1, client.answer(resp).get("code"));
    }

    @Test
    void otherBodiesAndRequestsThatFailDownstreamAreRefused() throws Exception {
        HttpHeaders headers = client.signed("/api/business", "");
        headers.setContentType(MediaType.TEXT_XML);
        Map<String, Object> answer = client.answer(client.send(HttpMethod.POST, "/api/business",
                new HttpEntity<>("<a/>", headers)));
        // A text/xml body is refused with 471.
        assertEquals(471, answer.get("code"), "the integrity check knows no other body");

        SecureClient other = client();
        other.info("/info");
        other.pinfo();
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("account", "admin");
        // The password is not AES-encrypted, so decrypting it fails, and the answer comes back as
        // 476 from the chain instead of from the controller.
        params.add("password", "not encrypted");
        params.add("code", other.captcha());
        answer = other.answer(other.form("/login", params));
        assertEquals(476, answer.get("code"), "a password that cannot be decrypted fails in the chain");
    }

    @Test
    void multipartRequestsAreCheckedByTheInterceptor() throws Exception {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("title", "合同");
        byte[] file = "%PDF-1.4".getBytes(StandardCharsets.UTF_8);
        // Header d covers the file name and size, and b covers only the title.
        Map<String, Object> answer = client.answer(client.multipart("/api/business", "file", "c.pdf", file, params, null));
        assertEquals(Collections.singletonList("合同"), ((Map<?, ?>) answer.get("data")).get("title"));

        Map<String, Object> row = auditRow("/api/business");
        Map<String, Object> detail = AuditRows.detail(jdbc, row);
        // The audit detail stores the ordinary parameters as JSON, and the file bytes in a
        // separate column.
        assertEquals("{\"title\":[\"合同\"]}", new String((byte[]) detail.get("BODY_PARAMETER"), StandardCharsets.UTF_8));
        assertTrue(((byte[]) detail.get("MULTIPART_FILE_BODY")).length > 0);

        // With a wrong d, the interceptor stops the request, giving status 200 and no body.
        ResponseEntity<String> refused = client.multipart("/api/business", "file", "c.pdf", file, params, "bad");
        assertNull(refused.getBody(), "the interceptor stops the request");
        assertEquals(200, refused.getStatusCodeValue());
    }
}
