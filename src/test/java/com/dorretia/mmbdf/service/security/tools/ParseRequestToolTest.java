/*
 * Tests how the request parser turns a request into body bytes. A JSON body comes back as sent and
 * stays readable through the LocalRequest wrapper. Form parameters become a JSON object of value
 * arrays. A request with no body or parameters gives null. A multipart request gives null as its
 * common body, and its files are packed one by one into a zip.
 */
package com.dorretia.mmbdf.service.security.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.tools.api.IParseRequestTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPart;
import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

class ParseRequestToolTest {

    private final IParseRequestTool tool = SecurityAPI.parseRequestTool();

    @TempDir
    Path dir;

    @Test
    void bodyOfJsonAndFormRequests() throws Exception {
        MockHttpServletRequest json = new MockHttpServletRequest("POST", "/x");
        json.setContentType("application/json");
        json.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        LocalRequest req = new LocalRequest(json);
        // The two extra arguments are null here, and the JSON body still comes back byte for byte.
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), tool.getCommonBody(req, null, null));
        // Because req is a LocalRequest, reading the body for parsing does not use it up for later
        // readers.
        assertEquals("{\"a\":1}", StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8), "still readable");

        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/x");
        form.setContentType("application/x-www-form-urlencoded");
        form.addParameter("b", "2", "3");
        // Parameter b with values 2 and 3 becomes {"b":["2","3"]}: all values are kept in order,
        // as strings.
        assertEquals("{\"b\":[\"2\",\"3\"]}", new String(tool.getCommonBody(form, null, null), StandardCharsets.UTF_8));

        // A GET with no body and a POST with no parameters both give null, not an empty array or
        // "{}".
        assertNull(tool.getCommonBody(new MockHttpServletRequest("GET", "/x"), null, null));
        assertNull(tool.getJsonFromParameterMap(new MockHttpServletRequest("POST", "/x")));
    }

    @Test
    void multipartFilesBecomeAZip() throws Exception {
        MockHttpServletRequest raw = new MockHttpServletRequest("POST", "/upload");
        raw.setContentType("multipart/form-data; boundary=x");
        MockPart part = new MockPart("doc", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        raw.addPart(part);
        raw.addPart(new MockPart("doc", "b.tar.gz", new byte[] { 1, 2 }));
        StandardMultipartHttpServletRequest req = new StandardMultipartHttpServletRequest(raw);
        // For a multipart request the common body is null; the uploaded files are read through
        // getMultipartFileBody instead.
        assertNull(tool.getCommonBody(req, null, null));

        File zip = dir.resolve("files.zip").toFile();
        Files.write(zip.toPath(), tool.getMultipartFileBody(req));
        try (ZipFile zf = new ZipFile(zip)) {
            // Each entry is named from the part name, File.separator, the file's index within that
            // part and only the last extension, so b.tar.gz becomes doc/1.gz. Because
            // File.separator depends on the platform, the expected name changes with it.
            ZipEntry first = zf.getEntry("doc" + File.separator + "0.txt");
            assertEquals("hello", StreamUtils.copyToString(zf.getInputStream(first), StandardCharsets.UTF_8));
            assertEquals(2, zf.getEntry("doc" + File.separator + "1.gz").getSize());
        }
    }
}
