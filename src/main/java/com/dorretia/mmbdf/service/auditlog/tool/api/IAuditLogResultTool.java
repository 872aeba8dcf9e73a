package com.dorretia.mmbdf.service.auditlog.tool.api;

import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.security.entity.LocalResponse;

/**
 * 审计记录推送结果处理器
 */
public interface IAuditLogResultTool {

    /**
     * Prefix for this tool's configuration keys, in the same ESAPI style as the other audit tool
     * interfaces.
     */
    String PREFIX = "ESAPI.auditLogResultTool.";

    /**
     * 执行对应的操作
     * @param type 操作类型
     * @param auditLog 审计对象
     * @param response 响应
     */
    void doHandle(String type, AuditLogEntity auditLog, LocalResponse response);
}
