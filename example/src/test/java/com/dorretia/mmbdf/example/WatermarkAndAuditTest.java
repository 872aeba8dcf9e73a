/*
 * Two end-to-end checks run against the example app through the base class's HTTP client. The
 * first fetches the background image and checks that the request adds no file under the mark
 * directory. It then posts that image back to the mark endpoint and compares brightness bands in
 * the returned spectrum image. The second logs in and calls the business form endpoint. It then
 * checks the audit table rows and polls the audit records file until each request URL appears.
 */
package com.dorretia.mmbdf.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * J29 水印接口；J18 - J20 每个请求的审计记录进入数据库和审计服务
 */
class WatermarkAndAuditTest extends ExampleTestBase {

    @Test
    void theBackgroundCarriesAMarkThatInfoMarkShows() throws Exception {
        // Counted before the request, so the assertion below can show that serving the background
        // writes no new file under mark.
        long images = images();
        ResponseEntity<byte[]> bg = rest.getForEntity("/info-bg", byte[].class);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bg.getBody()));
        assertEquals(512, image.getWidth());
        assertEquals(images, images(), "the image of a request is not kept");

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // Subclassed only to supply a filename. Spring's multipart writer puts a filename on the
        // part only when the resource has one, and that is what makes the server see the part as
        // an uploaded file.
        parts.add("file", new ByteArrayResource(bg.getBody()) {
            @Override
            public String getFilename() {
                return "bg.png";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        ResponseEntity<byte[]> mark = rest.exchange("/info-mark", HttpMethod.POST, new HttpEntity<>(parts, headers), byte[].class);
        BufferedImage spectrum = ImageIO.read(new ByteArrayInputStream(mark.getBody()));
        assertNotNull(spectrum);
        // 文字所在的一条带（中线上方）比更上方亮得多
        assertTrue(bandMean(spectrum, 256 - 16) > bandMean(spectrum, 128) + 10);
    }

    @Test
    void eachRequestLeavesARowAndARecordAtTheAuditServer() throws Exception {
        SecureClient client = client();
        client.login("admin", "Admin@123");
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("name", "审计");
        client.form("/api/business", params);

        Map<String, Object> login = auditRow("/login");
        assertEquals("登录", login.get("RESOURCE_NAME"));
        assertEquals(0, login.get("RESPONSE_CODE"));
        Map<String, Object> business = auditRow("/api/business");
        assertEquals("业务", business.get("RESOURCE_NAME"));
        assertEquals("u1", business.get("USER_ID"));
        assertEquals("success", business.get("REQUEST_RESULT"));
        assertEquals("握手", auditRow("/pinfo").get("RESOURCE_NAME"));

        // Polls every 100 ms for at most 50 tries, about five seconds in all. It stops as soon as
        // the business request shows up in the records file; the assertion after the loop still
        // needs all four URLs.
        for (int i = 0; i < 50 && !recorded("/api/business"); i++) {
            Thread.sleep(100);
        }
        assertTrue(recorded("/info") && recorded("/pinfo") && recorded("/login") && recorded("/api/business"));
    }

    private boolean recorded(String url) throws Exception {
        // A missing file counts as no records, so the poll above keeps waiting instead of
        // throwing.
        List<String> lines = AUDIT_RECORDS.exists() ? Files.readAllLines(AUDIT_RECORDS.toPath()) : java.util.Collections.<String>emptyList();
        // The closing quote is part of the search text, so /info does not match a line written for
        // /info-bg or /info-mark.
        return lines.stream().anyMatch(line -> line.contains("\"requestUrl\":\"" + url + "\""));
    }

    private static long images() throws Exception {
        // The path is relative to the working directory, and Files.walk throws if mark does not
        // exist. Try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.walk(Paths.get("mark"))) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    private static double bandMean(BufferedImage image, int top) {
        long sum = 0;
        // Averages band 0 over 16 rows starting at top and columns 128 to 383, giving 16 × 256 =
        // 4096 samples. With top 240 this is the strip just above row 256, the middle of a
        // 512-pixel image. The image must be at least 384 wide and top + 16 high.
        for (int y = top; y < top + 16; y++) {
            for (int x = 128; x < 384; x++) {
                sum += image.getRaster().getSample(x, y, 0);
            }
        }
        return sum / (16.0 * 256);
    }
}
