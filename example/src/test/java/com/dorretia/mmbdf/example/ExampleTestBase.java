/*
 * Base for the example tests. Each subclass runs the real application on a random port and gets a
 * TestRestTemplate and a JdbcTemplate. Loading the class first launches the audit stub as a
 * separate Java process on port 18090, writing to target/audit-records.jsonl. The stub is
 * therefore listening before any Spring context is built.
 */
package com.dorretia.mmbdf.example;

import com.dorretia.mmbdf.service.auditlog.AuditRows;

import java.io.File;
import java.net.Socket;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 示例应用（真实的 Tomcat、过滤器链与 H2），审计服务的替身 stubs/AuditServerStub.java 随测试启动
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleTestBase {

    /** 审计服务替身保存记录的文件 */
    static final File AUDIT_RECORDS = new File("target/audit-records.jsonl");

    static {
        // Runs once per JVM, when the class is loaded, before any test context starts.
        startAuditServer();
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    protected SecureClient client() {
        return new SecureClient(rest);
    }

    /** 与 saveUrl 相同的端口上启动审计服务替身，测试结束时停止 */
    private static void startAuditServer() {
        try {
            // Removes old records so each run starts with an empty file.
            AUDIT_RECORDS.delete();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process stub = new ProcessBuilder(java, "../stubs/AuditServerStub.java", "18090", AUDIT_RECORDS.getPath())
                    .inheritIO().start();
            // The shutdown hook kills the stub when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Polls at most 100 times, 100 ms apart, giving about ten seconds. It returns as soon
            // as a connection succeeds.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", 18090)) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("audit server stand-in did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Map<String, Object> auditRow(String url) throws InterruptedException {
        return AuditRows.latest(jdbc, url);
    }
}
