package com.dorretia.mmbdf.service.illegalfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.illegalfilter.checker.CommonXssChecker;
import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.illegalfilter.helper.EsapiConvertHelper;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;

import java.nio.charset.StandardCharsets;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;

class IllegalContentTest {

    @AfterEach
    void restore() {
        EsapiOverride.clear();
    }

    @Test
    void sqlKeywordsAndTheirCallsAreRemoved() {
        String v = SecurityAPI.sqlChecker().doCheck("1 UNION Select name from t where id=sleep(5)");
        // UNION and Select are removed regardless of case, and so is the sleep call with its
        // argument, leaving the spaces: 1   name from t where id=.
        assertEquals("1   name from t where id=", v);
        // Keywords that are only part of a longer word stay.
        assertEquals("selected updates", SecurityAPI.sqlChecker().doCheck("selected updates"), "whole words only");
    }

    @Test
    void commonXssWithTheFullWidthHelper() {
        IIllegalChecker checker = SecurityAPI.commonXssChecker();
        String v = checker.doCheck("<img src=x onerror=alert('1')>\u200B&");
        // Brackets, quotes, parentheses and & become full-width, and the zero-width space is
        // dropped. recover maps the full-width characters back but does not restore the dropped
        // space.
        assertEquals("＜img src=x onerror=alert（＇1＇）＞＆", v);
        assertEquals("<img src=x onerror=alert('1')>&", checker.recover(v));

        // A list appender on the checker's logger captures whatever one check logs.
        Logger logger = (Logger) LoggerFactory.getLogger(CommonXssChecker.class);
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        logger.addAppender(log);
        try {
            checker.doCheck("Admin@123");
        } finally {
            logger.detachAppender(log);
        }
        // A password-like value must leave no log event at INFO or above.
        assertTrue(log.list.stream().noneMatch(e -> e.getLevel().isGreaterOrEqual(Level.INFO)), "values are not logged at info");
    }

    @Test
    void commonXssWithTheEsapiHelper() {
        EsapiOverride.set("ESAPI.xssHelper", EsapiConvertHelper.class.getName());
        IIllegalChecker checker = SecurityAPI.commonXssChecker();
        String v = checker.doCheck("<b>\"x\"</b>");
        // With the ESAPI helper the same checker HTML-encodes instead, and recover decodes the
        // entities back.
        assertEquals("&lt;b&gt;&quot;x&quot;&lt;/b&gt;", v);
        assertEquals("<b>\"x\"</b>", checker.recover(v));
    }

    @Test
    void richTextKeepsTheMarkupButNotTheScripts() {
        String v = SecurityAPI.richTextXssChecker().doCheck(
                "<p onclick=\"steal()\">hi<script>bad()</script><a href=\"javascript:alert(1)\">x</a>"
                        + "<span style=\"width:expression(alert(1))\">s</span></p>");
        // The event attribute, the script element and the javascript: URL are removed. The style
        // attribute stays with expression(alert(1) cut out, leaving width:).
        assertEquals("<p>hi<a>x</a><span style=\"width:)\">s</span></p>", v);
        // recover for rich text returns its input unchanged.
        assertEquals("<b>", SecurityAPI.richTextXssChecker().recover("<b>"));
    }

    @Test
    void emojiAreRemovedAndChineseKept() {
        IIllegalChecker checker = SecurityAPI.emojiCheckChecker();
        // Emoji are removed, including forms with a skin-tone modifier or a variation selector.
        // Chinese characters, ASCII and the full stop stay.
        assertEquals("好 ok 。", checker.doCheck("好😀👍🏻 ok ❤️。"));
        // recover passes its input through and does not change emoji.
        assertEquals("👨‍👩‍👧", checker.recover("👨‍👩‍👧"));
    }

    @Test
    void theToolFiltersFormAndJsonRequestsAndRejectsOtherBodies() throws Exception {
        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/biz");
        form.setContentType("application/x-www-form-urlencoded");
        form.addParameter("q", "<a>😀");
        form.addParameter("q", "");
        LocalRequest req = new LocalRequest(form);
        // Spaces after the commas in the checker list are accepted.
        assertTrue(SecurityAPI.illegalFilterTool().doProcess(req, null, "commonXssChecker, emojiCheckChecker"));
        assertEquals("＜a＞", req.getParameter("q"));
        // Both values of q are kept, the empty one included.
        assertEquals(2, req.getParameterValues("q").length);

        MockHttpServletRequest json = new MockHttpServletRequest("POST", "/biz");
        json.setContentType("application/json;charset=UTF-8");
        json.setContent("{\"q\":\"drop table t😀\",\"n\":[1,\"union\"]}".getBytes(StandardCharsets.UTF_8));
        req = new LocalRequest(json);
        assertTrue(SecurityAPI.illegalFilterTool().doProcess(req, null, "sqlChecker,emojiCheckChecker"));
        // The checkers run on JSON string values, array elements included, and leave numbers
        // alone. The rewritten body is read back from the request's input stream.
        assertEquals("{\"q\":\" table t\",\"n\":[1,\"\"]}",
                StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8));

        MockHttpServletRequest xml = new MockHttpServletRequest("POST", "/biz");
        xml.setContentType("text/xml");
        // An unsupported content type makes doProcess return false.
        assertFalse(SecurityAPI.illegalFilterTool().doProcess(new LocalRequest(xml), null, "sqlChecker"));
        MockHttpServletRequest emptyJson = new MockHttpServletRequest("POST", "/biz");
        emptyJson.setContentType("application/json");
        // A JSON content type with no body also returns false.
        assertFalse(SecurityAPI.illegalFilterTool().doProcess(new LocalRequest(emptyJson), null, "sqlChecker"));
        // An empty checker list throws.
        assertThrows(RuntimeException.class, () -> SecurityAPI.illegalFilterTool().doProcess(new LocalRequest(xml), null, ""));
    }
}
