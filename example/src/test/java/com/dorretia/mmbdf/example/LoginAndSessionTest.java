/*
 * Drives login through the example controller and checks session handling. It covers the token
 * switch, refresh and invalidation, the one-try captcha and the failure counter, eviction of an
 * earlier session, the weak-password block, and the HttpSession mode. Some steps read or change
 * server state directly, by calling initSession on a MockHttpServletRequest that carries the
 * x-token header.
 */
package com.dorretia.mmbdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.session.tools.HttpSessionTool;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * J3 会话、J5 单一会话、J13 弱密码，经示例的登录接口
 */
class LoginAndSessionTest extends ExampleTestBase {

    @AfterEach
    void restore() {
        // Clears any session left by initSession in a test, then the overrides.
        SecurityAPI.sessionTool().clearSession();
        EsapiOverride.clear();
    }

    private Map<String, Object> business(SecureClient client) throws Exception {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("name", "张三");
        // A signed but unencrypted form. Code 0 means every filter and interceptor let it through.
        return client.answer(client.form("/api/business", params));
    }

    @Test
    void loginConfirmsTheSessionUnderANewToken() throws Exception {
        SecureClient client = client();
        client.info("/info");
        client.pinfo();
        String temporary = client.token;
        assertEquals(0, client.login("admin", "Admin@123", client.captcha()).get("code"));
        // In Token mode, login replaces the temporary token, which was the MD5 of the public key,
        // with the returned one.
        assertNotEquals(temporary, client.token);
        assertEquals(0, business(client).get("code"));

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("x-token", client.token);
        // Loads the server-side session for the new token so its user, uid and weak flag can be
        // read.
        SecurityAPI.sessionTool().initSession(req);
        assertEquals("admin", SecurityAPI.sessionTool().getSessionUserEntity().getAccountName());
        assertEquals(client.uid, SecurityAPI.sessionTool().getUid());
        assertFalse(SecurityAPI.sessionTool().isWeakPassword());

        // refreshConfirm moves the session's values to a new id. setSessionUser then records that
        // id for the single-session check.
        SecurityAPI.sessionTool().refreshConfirm("refreshed-" + client.token);
        // 单一会话记录的会话标志随之更新
        SecurityAPI.userEntityTool().setSessionUser();
        SecurityAPI.sessionTool().clearSession();
        String old = client.token;
        client.token = "refreshed-" + old;
        assertEquals(0, business(client).get("code"), "the values moved to the new token");
        client.token = old;
        // The old token has lost its uid, so requests with it are refused with 470.
        assertEquals(470, business(client).get("code"), "the old token has no uid any more");

        client.token = "refreshed-" + old;
        req = new MockHttpServletRequest();
        req.addHeader("x-token", client.token);
        SecurityAPI.sessionTool().initSession(req);
        // After invalidate, even the refreshed token gets 470.
        SecurityAPI.sessionTool().invalidate();
        SecurityAPI.sessionTool().clearSession();
        assertEquals(470, business(client).get("code"), "invalidated");
    }

    @Test
    void theCaptchaAllowsOneTryAndThePasswordIsChecked() throws Exception {
        SecureClient client = client();
        client.info("/info");
        client.pinfo();
        String code = client.captcha();
        // A wrong code fails with 4002 and also uses up the real one, so the correct code sent
        // next fails too.
        assertEquals(4002, client.login("admin", "Admin@123", "0000").get("code"));
        assertEquals(4002, client.login("admin", "Admin@123", code).get("code"), "the code is gone after one try");

        client = client();
        client.info("/info");
        client.pinfo();
        assertEquals(4003, client.login("admin", "wrong", client.captcha()).get("code"));
        // One wrong password leaves 2 tries. The counter is then deleted so later admin logins in
        // other tests start fresh.
        assertEquals(Integer.valueOf(2), SecurityAPI.loginCountTool().getRestCount("admin"));
        SecurityAPI.loginCountTool().deleteCount("admin");
    }

    @Test
    void aSecondLoginOfTheSameUserEndsTheFirstSession() throws Exception {
        SecureClient first = client();
        first.login("admin", "Admin@123");
        assertEquals(0, business(first).get("code"));
        SecureClient second = client();
        second.login("admin", "Admin@123");
        assertEquals(0, business(second).get("code"));
        // When admin logs in a second time, the first client's session is refused with 479.
        assertEquals(479, business(first).get("code"));
    }

    @Test
    void aWeakPasswordOnlyLetsTheUserChangeIt() throws Exception {
        SecureClient guest = client();
        assertEquals(0, guest.login("guest", "guest12").get("code"));
        Map<String, Object> answer = business(guest);
        // guest12 is shorter than 8 characters, so this session gets only 4010 on the business
        // endpoint.
        assertEquals(4010, answer.get("code"));
        assertEquals("请先修改密码", answer.get("msg"));
    }

    @Test
    void theHttpSessionToolKeepsTheSessionInTheCookie() throws Exception {
        // In HttpSession mode there is no x-token. The session id travels in the JSESSIONID
        // cookie, and login changes it, so the cookie differs after login.
        EsapiOverride.set("ESAPI.sessionTool", HttpSessionTool.class.getName());
        SecureClient client = client();
        Map<?, ?> data = (Map<?, ?>) client.info("/info").get("data");
        assertEquals("HttpSession", data.get("s"));
        assertNull(client.token);
        String temporary = client.cookie;
        client.pinfo();
        assertEquals(0, client.login("admin", "Admin@123", client.captcha()).get("code"));
        assertNotEquals(temporary, client.cookie);
        assertTrue(client.cookie.startsWith("JSESSIONID="));
        assertEquals(0, business(client).get("code"));
    }
}
