/*
 * Tests filters used outside the sample chain. signedForm binds a session with a fixed uid and
 * builds a form POST carrying a timestamp, a nonce and two digests. Tests then change one thing at
 * a time to hit SecurityFilter's referer, replay and integrity checks, and read each outcome from
 * the code field of the JSON response. Other tests race one nonce across threads, configure
 * IllegalCheckFilter through init parameters, and check that the Zuul filters put query parameters
 * into the Zuul RequestContext. clean unbinds the session, resets that context and clears setting
 * overrides after each test.
 */
package com.dorretia.mmbdf.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.handler.filter.SecurityFilter;
import com.dorretia.mmbdf.service.illegalfilter.filter.IllegalCheckFilter;
import com.dorretia.mmbdf.service.illegalfilter.filter.ZuulForGetFilter;
import com.dorretia.mmbdf.service.illegalfilter.tool.IllegalFilterZuulTool;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.netflix.zuul.context.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 不在示例过滤器链中的过滤器：SecurityFilter（一体化校验）、IllegalCheckFilter、Zuul 网关用的过滤
 */
class StandaloneFiltersTest {

    /**
     * 32 hex digits, stored as the session uid that both signature digests begin with.
     */
    private static final String UID = "0123456789abcdef0123456789abcdef";

    @AfterEach
    void clean() {
        SecurityAPI.sessionTool().clearSession();
        RequestContext.getCurrentContext().unset();
        EsapiOverride.clear();
    }

    /** 绑定有 uid 的会话，返回签名好的表单请求：a = MD5(uid+t+u)，b = MD5(uid+t+u+path+值) */
    private MockHttpServletRequest signedForm(String name, String value, String nonce) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/api/x");
        req.addHeader("x-token", "standalone-session");
        // initSession must run before setUid, which stores the uid in the session it opened.
        SecurityAPI.sessionTool().initSession(req);
        SecurityAPI.sessionTool().setUid(UID);
        req.setContentType("application/x-www-form-urlencoded");
        req.addParameter(name, value);
        // The current time keeps the timestamp fresh when the filter checks it.
        String t = String.valueOf(System.currentTimeMillis());
        req.addHeader("t", t);
        req.addHeader("u", nonce);
        req.addHeader("a", SecurityAPI.encryptTool().degist(UID + t + nonce));
        // b adds the path and the single parameter value to a's input, so changing the value after
        // signing breaks b.
        req.addHeader("b", SecurityAPI.encryptTool().degist(UID + t + nonce + "/api/x" + value));
        return req;
    }

    private int code(MockHttpServletResponse resp) throws Exception {
        // Rejected requests are answered with JSON holding a numeric code.
        return (Integer) JSON.parseObject(resp.getContentAsString()).get("code");
    }

    @Test
    void securityFilterChecksRefererReplayIntegrityAndCleansTheParameters() throws Exception {
        SecurityFilter filter = new SecurityFilter();
        MockFilterConfig config = new MockFilterConfig();
        // Paths under /open/ are listed as excluded for this filter.
        config.addInitParameter("excludeUrlList", "/open/**");
        filter.init(config);
        AtomicReference<String> seen = new AtomicReference<>();
        // Records the name parameter as downstream code sees it, so the cleaned value can be
        // checked.
        FilterChain chain = (request, response) -> seen.set(request.getParameter("name"));

        String nonce = UUID.randomUUID().toString();
        filter.doFilter(new LocalRequest(signedForm("name", "<b>张三</b>😀 select", nonce)), new MockHttpServletResponse(), chain);
        // Angle brackets turn full-width and the emoji and the SQL keyword are removed: <b>张三</b>😀
        // select becomes ＜b＞张三＜/b＞ followed by a space.
        assertEquals("＜b＞张三＜/b＞ ", seen.get());

        MockHttpServletResponse resp = new MockHttpServletResponse();
        filter.doFilter(new LocalRequest(signedForm("name", "x", nonce)), resp, chain);
        // The request is freshly signed, but it reuses a nonce, which gives code 470.
        assertEquals(470, code(resp), "the nonce was used");

        MockHttpServletRequest changed = signedForm("name", "x", UUID.randomUUID().toString());
        // Changing the value after signing leaves digest b mismatched, which gives 471.
        changed.setParameter("name", "y");
        resp = new MockHttpServletResponse();
        filter.doFilter(new LocalRequest(changed), resp, chain);
        assertEquals(471, code(resp));

        MockHttpServletRequest foreign = signedForm("name", "x", UUID.randomUUID().toString());
        // A Referer host outside the allowed list gives 473.
        foreign.addHeader("Referer", "http://evil.example.com/");
        resp = new MockHttpServletResponse();
        filter.doFilter(new LocalRequest(foreign), resp, chain);
        assertEquals(473, code(resp));
        MockHttpServletRequest lookalike = signedForm("name", "x", UUID.randomUUID().toString());
        // The host begins with localhost but is a different host, and is still rejected.
        lookalike.addHeader("Referer", "http://localhost.evil.example.com/");
        resp = new MockHttpServletResponse();
        filter.doFilter(new LocalRequest(lookalike), resp, chain);
        assertEquals(473, code(resp), "a host that only begins with an allowed entry");

        // Saves the checker's headers list so the finally block can put it back for later tests.
        Object headers = ReflectionTestUtils.getField(SecurityAPI.integrityChecker(), "headers");
        ReflectionTestUtils.setField(SecurityAPI.integrityChecker(), "headers", Collections.singletonList("x-app"));
        try {
            MockHttpServletRequest withPort = signedForm("name", "no header", UUID.randomUUID().toString());
            // localhost with a port passes the referer check. The configured x-app header is
            // absent, yet the signature still matches.
            withPort.addHeader("Referer", "http://localhost:8080/page");
            filter.doFilter(new LocalRequest(withPort), new MockHttpServletResponse(), chain);
            assertEquals("no header", seen.get(), "a configured header that the request does not carry is signed as empty");
        } finally {
            ReflectionTestUtils.setField(SecurityAPI.integrityChecker(), "headers", headers);
        }

        resp = new MockHttpServletResponse();
        // The filter catches the exception thrown downstream and answers with code 476.
        filter.doFilter(new LocalRequest(signedForm("name", "x", UUID.randomUUID().toString())), resp, (rq, rs) -> {
            throw new IllegalStateException("downstream");
        });
        assertEquals(476, code(resp));
        // Even on this failing path the filter unbinds the session.
        assertNull(SecurityAPI.sessionTool().getSessionId(), "the session is unbound after the request");

        seen.set(null);
        filter.doFilter(new MockHttpServletRequest("GET", "/open/page"), new MockHttpServletResponse(), chain);
        assertNull(seen.get());
    }

    @Test
    void aNonceSentTwiceAtOnceIsAcceptedOnce() throws Exception {
        // Fetched once on the test thread before the racing threads start.
        SecurityAPI.replayAttackChecker();
        int threads = 8;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            for (int round = 0; round < 100; round++) {
                String nonce = UUID.randomUUID().toString();
                CyclicBarrier barrier = new CyclicBarrier(threads);
                List<Future<Boolean>> results = new ArrayList<>();
                for (int i = 0; i < threads; i++) {
                    results.add(pool.submit(() -> {
                        MockHttpServletRequest req = new MockHttpServletRequest();
                        req.addHeader("x-token", "standalone-session");
                        SecurityAPI.sessionTool().initSession(req);
                        // Each thread opens its own session on the shared token before waiting, so
                        // all eight checkUuid calls start at the same moment.
                        barrier.await();
                        try {
                            return SecurityAPI.sessionTool().checkUuid(nonce);
                        } finally {
                            // Clearing in finally keeps pool threads from carrying a session into
                            // the next round.
                            SecurityAPI.sessionTool().clearSession();
                        }
                    }));
                }
                int accepted = 0;
                for (Future<Boolean> result : results) {
                    accepted += result.get() ? 1 : 0;
                }
                // Of eight simultaneous checks of one nonce, exactly one returns true.
                assertEquals(1, accepted, "round " + round);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void illegalCheckFilterUsesTheCheckersOfItsInitParameter() throws Exception {
        IllegalCheckFilter filter = new IllegalCheckFilter();
        // init without a checkers parameter throws.
        assertThrows(RuntimeException.class, () -> filter.init(new MockFilterConfig()));
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("checkers", "richTextXssChecker,emojiCheckChecker");
        filter.init(config);

        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/article");
        req.setContentType("application/x-www-form-urlencoded");
        req.addParameter("body", "<p onclick=\"x()\">正文😀</p>");
        AtomicReference<String> seen = new AtomicReference<>();
        filter.doFilter(new LocalRequest(req), new MockHttpServletResponse(), (rq, rs) -> seen.set(rq.getParameter("body")));
        // The rich-text checker drops the onclick attribute and the emoji checker drops the emoji,
        // leaving <p>正文</p>.
        assertEquals("<p>正文</p>", seen.get());

        IllegalCheckFilter other = new IllegalCheckFilter();
        MockFilterConfig otherConfig = new MockFilterConfig();
        otherConfig.addInitParameter("checkers", "sqlChecker");
        otherConfig.addInitParameter("excludeUrlList", "/article");
        other.init(otherConfig);
        filter.doFilter(new LocalRequest(req), new MockHttpServletResponse(), (rq, rs) -> seen.set(rq.getParameter("body")));
        // A second instance with other settings leaves the first instance's checkers and
        // exclusions as they were.
        assertEquals("<p>正文</p>", seen.get(), "a second registration changes neither the checkers nor the exclusions of the first");

        MockHttpServletRequest xml = new MockHttpServletRequest("POST", "/article");
        xml.setContentType("text/xml");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        filter.doFilter(new LocalRequest(xml), resp, (rq, rs) -> seen.set("passed"));
        // A text/xml body is rejected with code 476 as a JSON response marked no-cache.
        assertEquals(476, code(resp));
        assertTrue(resp.getContentType().startsWith("application/json"));
        assertEquals("no-cache", resp.getHeader("Cache-Control"));
        assertNull(resp.getHeader("Access-Control-Allow-Origin"), "the origin option is off in the shipped settings");
    }

    @Test
    void zuulGetsTheQueryParametersOfGetRequests() throws Exception {
        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/route");
        // Two values for one name come through as a single list holding both.
        get.addParameter("a", "1", "2");
        new ZuulForGetFilter().doFilter(get, new MockHttpServletResponse(), (rq, rs) -> { });
        assertEquals(Collections.singletonMap("a", Arrays.asList("1", "2")),
                RequestContext.getCurrentContext().getRequestQueryParams());

        RequestContext.getCurrentContext().unset();
        MockHttpServletRequest post = new MockHttpServletRequest("POST", "/route");
        post.addParameter("a", "1");
        new ZuulForGetFilter().doFilter(post, new MockHttpServletResponse(), (rq, rs) -> { });
        // For a POST the filter stores no query parameters.
        assertNull(RequestContext.getCurrentContext().getRequestQueryParams());
    }

    @Test
    void theZuulToolFiltersTheQueryParametersItForwards() throws Exception {
        // The Zuul variant of the illegal filter tool writes the cleaned query parameters into the
        // RequestContext.
        EsapiOverride.set("ESAPI.illegalFilterTool", IllegalFilterZuulTool.class.getName());
        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/route");
        // The query is percent-decoded before checking. Then q's tag turns full-width and e loses
        // its emoji. flag has no '=' and maps to an empty string, and pad keeps its trailing '='
        // because only the first '=' splits name from value.
        get.setQueryString("q=%3Cscript%3E&e=%F0%9F%98%80ok&flag&pad=YWI=");
        assertTrue(SecurityAPI.illegalFilterTool().doProcess(new LocalRequest(get), null, "commonXssChecker,emojiCheckChecker"));
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("q", Collections.singletonList("＜script＞"));
        expected.put("e", Collections.singletonList("ok"));
        expected.put("flag", Collections.singletonList(""));
        expected.put("pad", Collections.singletonList("YWI="));
        assertEquals(expected, RequestContext.getCurrentContext().getRequestQueryParams());
    }
}
