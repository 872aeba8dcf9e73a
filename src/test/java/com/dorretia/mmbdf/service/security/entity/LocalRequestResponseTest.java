/*
 * Checks the two servlet wrappers. LocalRequest must serve the raw body again after reset and must
 * serve a body swapped in with setBody. LocalResponse must keep everything written to its output
 * stream in memory without passing it on to the wrapped response.
 */
package com.dorretia.mmbdf.service.security.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

class LocalRequestResponseTest {

    @Test
    void bodyIsReadAgainAfterResetAndCanBeReplaced() throws Exception {
        MockHttpServletRequest raw = new MockHttpServletRequest("POST", "/x");
        raw.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        LocalRequest req = new LocalRequest(raw);

        // The first read consumes the stream. After reset, getReader must return the same bytes,
        // so both views read one buffered copy of the body.
        assertEquals("{\"a\":1}", StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8));
        req.reset();
        assertEquals("{\"a\":1}", req.getReader().readLine());

        req.setBody("{\"b\":2}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"b\":2}", StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8));
        // The content length follows the replaced body: {"b":2} is 7 UTF-8 bytes.
        assertEquals(7, req.getContentLength());
    }

    @Test
    void responseBodyIsCapturedAndNotWrittenThrough() throws Exception {
        MockHttpServletResponse raw = new MockHttpServletResponse();
        LocalResponse resp = new LocalResponse(raw);
        // Before any write, getData is null rather than an empty array.
        assertNull(resp.getData());

        resp.getOutputStream().write("hello ".getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write("world".getBytes(StandardCharsets.UTF_8));
        resp.flushBuffer();

        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), resp.getData());
        // flushBuffer does not forward the captured bytes, so the wrapped mock response stays
        // empty.
        assertEquals(0, raw.getContentAsByteArray().length);
    }
}
