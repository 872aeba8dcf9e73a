package com.dorretia.mmbdf.service.auditlog.constant;

/**
 * @功能说明：审计
 */
public class AuditLogConstant {
    /**
     * 审计资源键前缀
     */
    public static final String AUDITLOG_RESOURCE_PREFIX = "auditlog_resource_";
    /**
     * 资源版本号键
     */
    public static final String AUDITLOG_RESOURCE_VERSION = "version";
    /**
     * 资源键前缀
     */
    public static final String AUDITLOG_RESOURCE_RESOURCE = "resource_";


}
