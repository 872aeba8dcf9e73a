/*
 * Starts the web app on a random port with an in-memory H2 database, sends requests through
 * TestRestTemplate and reads back the audit rows they leave. Setup first hands the Spring context
 * to SecurityAPI and sets a refresh frequency of 1 before the filters start. data() then inserts
 * audit resources and stores a session user under TOKEN. The tests run in @Order and depend on it:
 * test 4 adds a resource that test 5 counts, and tests 2 and 5 swap ESAPI helper classes with
 * EsapiOverride and restore them in finally.
 */
package com.dorretia.mmbdf.service.auditlog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.dorretia.mmbdf.service.EsapiOverride;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;
import com.dorretia.mmbdf.service.auditlog.helper.AuditLogMapperHelper;
import com.dorretia.mmbdf.service.auditlog.helper.AuditLogRestTemplateHelper;
import com.dorretia.mmbdf.service.auditlog.helper.AuditResourceReidsClientHelper;
import com.dorretia.mmbdf.service.auditlog.runnable.RefreshClientResourceOnTime;
import com.dorretia.mmbdf.service.auditlog.tool.AuditResourceDefaultTool;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 审计：请求经 ResponseFilter、AuditLogToolFilter 后写入 H2（由发布的 auditlog-schema.sql 建表）
 */
@SpringBootTest(classes = AuditTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = { "spring.datasource.url=jdbc:h2:mem:audit;DB_CLOSE_DELAY=-1",
                "spring.sql.init.schema-locations=classpath:auditlog-schema.sql" })
@ContextConfiguration(initializers = AuditLogTest.Host.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuditLogTest {

    // Sent as x-token on every request, so each one resolves to the session that data() creates.
    private static final String TOKEN = "audit-test-session";

    static {
        // 读取一次（RefreshClientResourceOnTime 类加载时），须在过滤器初始化之前
        EsapiOverride.set("ESAPI.auditResourceTool.refreshResourceFrequency", "1");
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    // The RestTemplate bean that test 2 binds MockRestServiceServer to, so the REST helper's posts
    // are caught instead of sent.
    @Autowired
    private RestTemplate restTemplate;

    /** 宿主的工作：在过滤器启动的刷新线程用到之前把 Spring 上下文交给 SecurityAPI */
    static class Host implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // Runs while the context is being prepared, before any bean or filter starts.
            SecurityAPI.setSpringContext(context);
        }
    }

    @BeforeAll
    void data() {
        jdbc.update("INSERT INTO audit_resource (app_id, app_no, app_name, resource_name, resource_path, path_type, "
                + "event_id, event_name, event_type) VALUES "
                + "(7, 'SECURITY', '安全', '问候', '/audit-test/hello', 'equals', 1, '查询', 'query'), "
                + "(NULL, 'SECURITY', '安全', '前缀', '/audit-test/pre', 'startWith', 2, '修改', 'update'), "
                + "(7, 'SECURITY', '安全', '深层', '/audit-test/**/deep', 'ant', 3, '删除', 'delete'), "
                + "(7, 'SECURITY', '安全', '上传', '/audit-test/upload', 'equals', 4, '上传', 'upload'), "
                + "(8, 'OTHER', '其他', '其他', '/audit-test/none', 'equals', 5, '其他', 'other')");

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("x-token", TOKEN);
        // Creates the session keyed by TOKEN; the user stored next is the one later requests
        // carrying TOKEN are audited as.
        SecurityAPI.sessionTool().initSession(req);
        SessionUserEntity user = new SessionUserEntity();
        user.setUserId("u1");
        user.setUserName("张三");
        user.setAccountName("zhangsan");
        user.setRoleIds("r1,r2");
        user.setOrganIds("o1");
        SecurityAPI.sessionTool().setSessionUserEntity(user);
        // The user must outlive this call, since test 1 expects u1 on requests sent afterwards.
        SecurityAPI.sessionTool().clearSession();
    }

    @AfterAll
    void restore() {
        // Drops the refresh-frequency override set in the static block.
        EsapiOverride.clear();
    }

    @Test
    @Order(1)
    void eachRequestLeavesARowWithItsResourceUserAndResult() throws Exception {
        String body = "{\"name\":\"张三\"}";
        // The query string is not part of request_url; it is kept in the detail row as
        // URL_PARAMETER, next to the raw UTF-8 body.
        send(HttpMethod.POST, "/audit-test/hello?x=1", body);
        Map<String, Object> row = row("/audit-test/hello");
        assertEquals("问候", row.get("RESOURCE_NAME"));
        // APP_ID comes back as a Long, so it is compared with 7L.
        assertEquals(7L, row.get("APP_ID"));
        assertEquals("query", row.get("EVENT_TYPE"));
        assertEquals("u1", row.get("USER_ID"));
        assertEquals("zhangsan", row.get("USER_LOGIN_NAME"));
        assertEquals("r1,r2", row.get("ROLE_ID_LIST"));
        assertEquals("POST", row.get("REQUEST_METHOD"));
        assertEquals(0, row.get("RESPONSE_CODE"));
        assertEquals("success", row.get("REQUEST_RESULT"));
        assertNotNull(row.get("END_TIME"));
        Map<String, Object> detail = detail(row);
        assertEquals("x=1", detail.get("URL_PARAMETER"));
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), (byte[]) detail.get("BODY_PARAMETER"));

        // Matches the startWith resource /audit-test/pre, and that resource's NULL app_id is kept.
        send(HttpMethod.GET, "/audit-test/prefix/1", null);
        row = row("/audit-test/prefix/1");
        assertEquals("前缀", row.get("RESOURCE_NAME"));
        assertNull(row.get("APP_ID"), "a resource with no app id takes the insert without it");

        // The ant pattern's ** spans the two segments a/b.
        send(HttpMethod.GET, "/audit-test/a/b/deep", null);
        assertEquals("深层", row("/audit-test/a/b/deep").get("RESOURCE_NAME"));

        // 没有对应的审计资源（477）：只记录应用信息
        send(HttpMethod.GET, "/audit-test/none", null);
        // /audit-test/none is registered only for app OTHER, so no SECURITY resource matches and
        // the row carries the app number and id but no resource id.
        row = row("/audit-test/none");
        assertNull(row.get("RESOURCE_ID"));
        assertEquals("SECURITY", row.get("APP_NO"));
        assertEquals(7L, row.get("APP_ID"));

        // Expected to end with business code 4001 and message 参数错误, recorded as fail with that
        // error info.
        send(HttpMethod.GET, "/audit-test/fail", null);
        row = row("/audit-test/fail");
        assertEquals(4001, row.get("RESPONSE_CODE"));
        assertEquals("fail", row.get("REQUEST_RESULT"));
        assertEquals("参数错误", row.get("ERROR_INFO"));

        // A 500 from the handler is audited too. TestRestTemplate returns error statuses instead
        // of throwing, so send does not fail here.
        send(HttpMethod.GET, "/audit-test/error", null);
        row = row("/audit-test/error");
        assertEquals(500, row.get("RESPONSE_CODE"), "a request that fails downstream is still audited");
        assertEquals("fail", row.get("REQUEST_RESULT"));
    }

    @Test
    @Order(2)
    void theRestHelperPostsTheRecordToTheAuditServer() throws Exception {
        // Comma-separated list, so both the database helper and the REST helper receive each
        // record.
        EsapiOverride.set("ESAPI.auditLogMapperHelper",
                AuditLogMapperHelper.class.getName() + "," + AuditLogRestTemplateHelper.class.getName());
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        server.expect(requestTo("http://127.0.0.1:18090/auditlog/save")).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.requestUrl").value("/audit-test/hello/rest"))
                .andExpect(jsonPath("$.userId").value("u1"))
                .andRespond(withSuccess("{\"successful\":true,\"resultCode\":0}", MediaType.APPLICATION_JSON));
        try {
            send(HttpMethod.GET, "/audit-test/hello/rest", null);
            // Waits up to 5 seconds for the expected POST, so the REST call may complete after the
            // HTTP response has returned.
            server.verify(Duration.ofSeconds(5));
            assertNotNull(row("/audit-test/hello/rest"), "and the database helper still saves it");
        } finally {
            // Restored in finally so later tests use the default helper even if an assertion
            // fails.
            EsapiOverride.clear();
        }
    }

    @Test
    @Order(3)
    void theInterceptorKeepsMultipartParametersAndFiles() throws Exception {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("title", "合同");
        // getFilename is overridden because a ByteArrayResource without a filename is sent as a
        // plain form field, not as a file part.
        parts.add("file", new ByteArrayResource("PDF-DATA".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "c.pdf";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-token", TOKEN);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        rest.exchange("/audit-test/upload", HttpMethod.POST, new HttpEntity<>(parts, headers), String.class);

        Map<String, Object> row = row("/audit-test/upload");
        assertEquals("上传", row.get("RESOURCE_NAME"));
        Map<String, Object> detail = detail(row);
        // Only the text field reaches BODY_PARAMETER, as a JSON map of value lists; the file goes
        // to MULTIPART_FILE_BODY.
        assertEquals("{\"title\":[\"合同\"]}", new String((byte[]) detail.get("BODY_PARAMETER"), StandardCharsets.UTF_8));
        // Uploaded files are stored as zip bytes, and the entry name ends in 0.pdf rather than the
        // sent name c.pdf.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) detail.get("MULTIPART_FILE_BODY")))) {
            assertTrue(zip.getNextEntry().getName().endsWith("0.pdf"));
        }
    }

    @Test
    @Order(4)
    void aNewServerVersionReloadsTheResourcesFromTheDatabase() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_PLAIN);
        // An empty version body gets a reply containing 100401 instead of code 0.
        String empty = rest.postForObject("/audit-client-resource/version", new HttpEntity<>("", headers), String.class);
        assertTrue(empty.contains("100401"), empty);

        // Inserted after start-up, so the in-memory resource list does not contain it yet.
        jdbc.update("INSERT INTO audit_resource (app_id, app_no, app_name, resource_name, resource_path, path_type) "
                + "VALUES (7, 'SECURITY', '安全', '新增', '/audit-test/added', 'equals')");
        send(HttpMethod.GET, "/audit-test/added", null);
        assertNull(row("/audit-test/added").get("RESOURCE_NAME"), "not loaded yet");

        // A new version starts the reload, which completes in the background; hence the polling
        // below.
        String ok = rest.postForObject("/audit-client-resource/version", new HttpEntity<>("v2", headers), String.class);
        assertTrue(ok.contains("\"code\":0"), ok);
        // Polls up to 50 times with 200 ms pauses, about 10 seconds. It sends a fresh request each
        // round because only new rows can show the reloaded resource.
        for (int i = 0; i < 50 && !"新增".equals(lastResourceName()); i++) {
            Thread.sleep(200);
            send(HttpMethod.GET, "/audit-test/added", null);
        }
        assertEquals("新增", lastResourceName());

        // Starts the refresh loop directly and interrupts it at once; join waits at most 5 seconds
        // for it to stop.
        Thread refresh = new Thread(new RefreshClientResourceOnTime());
        refresh.start();
        refresh.interrupt();
        refresh.join(5000);
        assertFalse(refresh.isAlive(), "an interrupt ends the refresh thread");
    }

    @Test
    @Order(5)
    void resourcesCanComeFromTheCache() throws Exception {
        AuditResourceEntity cached = new AuditResourceEntity();
        cached.setAppNo("SECURITY");
        cached.setResourceName("缓存");
        cached.setResourcePath("/audit-test/cached");
        cached.setPathType("equals");
        EsapiOverride.set("ESAPI.auditResourceClientHelper", AuditResourceReidsClientHelper.class.getName());
        try {
            // With no version in the cache the helper reads the database. That gives 5 rows: the
            // four SECURITY rows from data() plus the one test 4 added, with the OTHER row left
            // out.
            List<AuditResourceEntity> fromDb = SecurityAPI.auditResourceClientHelper().initResourceList();
            assertEquals(5, fromDb.size(), "no version in the cache: the database");

            // The cache hash key ends with the app number; version c1 points to the field
            // resource_c1, which holds the list.
            SecurityAPI.cacheTool().setHashValue("auditlog", "auditlog_resource_SECURITY", "version", "c1");
            SecurityAPI.cacheTool().setHashValue("auditlog", "auditlog_resource_SECURITY", "resource_c1",
                    Collections.singletonList(cached));
            // Makes the client load the cached list now instead of waiting for a refresh.
            AuditResourceDefaultTool.reloadAuditResource();
            send(HttpMethod.GET, "/audit-test/cached", null);
            assertEquals("缓存", row("/audit-test/cached").get("RESOURCE_NAME"));
        } finally {
            EsapiOverride.clear();
        }
    }

    // Every request carries TOKEN, and a content type is set only when there is a body. The
    // response is ignored because results are checked in the database.
    private void send(HttpMethod method, String url, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-token", TOKEN);
        if (json != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        rest.exchange(url, method, new HttpEntity<>(json, headers), String.class);
    }

    // Takes the newest row by id, or null when the URL has no audit row yet.
    private String lastResourceName() {
        List<String> names = jdbc.queryForList(
                "SELECT resource_name FROM audit_log WHERE request_url = '/audit-test/added' ORDER BY id DESC", String.class);
        return names.isEmpty() ? null : names.get(0);
    }

    private Map<String, Object> row(String url) throws InterruptedException {
        return AuditRows.latest(jdbc, url);
    }

    private Map<String, Object> detail(Map<String, Object> row) throws InterruptedException {
        return AuditRows.detail(jdbc, row);
    }
}
