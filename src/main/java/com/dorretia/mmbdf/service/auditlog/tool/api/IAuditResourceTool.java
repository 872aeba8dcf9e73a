package com.dorretia.mmbdf.service.auditlog.tool.api;

/**
 * @title 审计资源
 * @description 初始化审计资源，判断是否属于审计资源
 */
public interface IAuditResourceTool {

    /**
     * Both keys below extend this prefix, giving for example
     * "ESAPI.auditResourceTool.refreshResourceFrequency" in configuration.
     */
    String PREFIX = "ESAPI.auditResourceTool.";

    /**
     * 是否刷新资源
     */
    String IS_REFRESH_RESOURCE = PREFIX + "isRefreshResource";

    /**
     * 刷新资源频率
     */
    String REFRESH_RESOURCE_FREQUENCY = PREFIX + "refreshResourceFrequency";

    /**
     * 初始化审计资源
     */
    void initAuditResource();

    /**
     * 路径是否为审计路径
     * @param path
     * @return
     */
    boolean handleResource(String path);

}
