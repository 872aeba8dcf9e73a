/*
 * Polls the audit tables, which are filled asynchronously, until a row shows up. latest finds the
 * newest audit_log row for a URL by descending id, and detail then waits for the audit_log_detail
 * row whose log_id is that row's ID. Both use first, which queries up to 50 times 100 ms apart
 * (about 5 seconds) before failing.
 */
package com.dorretia.mmbdf.service.auditlog;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试用：审计记录异步保存，等待某个url的最新一行
 */
public final class AuditRows {

    private AuditRows() {
    }

    public static Map<String, Object> latest(JdbcTemplate jdbc, String url) throws InterruptedException {
        return first(jdbc, "SELECT * FROM audit_log WHERE request_url = ? ORDER BY id DESC", url, "no audit row for " + url);
    }

    /** 明细行在主表行之后保存，等待它 */
    public static Map<String, Object> detail(JdbcTemplate jdbc, Map<String, Object> row) throws InterruptedException {
        return first(jdbc, "SELECT * FROM audit_log_detail WHERE log_id = ?", row.get("ID"), "no audit detail for " + row.get("ID"));
    }

    private static Map<String, Object> first(JdbcTemplate jdbc, String sql, Object arg, String missing)
            throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            List<Map<String, Object>> rows = jdbc.queryForList(sql, arg);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        // An AssertionError fails the calling test with the message naming what never appeared.
        throw new AssertionError(missing);
    }
}
