/*
 * A serializable bean describing one audited path. It holds the owning app, the resource's name
 * and path, how the path is matched, and the event a matching request counts as. It has no logic:
 * values pass through the setters and getters unchanged, and every field is null until set.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

import java.io.Serializable;

/**
 * 审计资源：需要记录审计日志的请求路径及其应用、事件信息
 * pathType：equals、startWith或ant
 */
public class AuditResourceEntity implements Serializable {

    private static final long serialVersionUID = 5178012633380418640L;

    /** 主键 */
    private Long id;

    /** 应用id */
    private Long appId;

    /** 应用编号 */
    private String appNo;

    /** 应用名称 */
    private String appName;

    /** 资源名称 */
    private String resourceName;

    /** 资源路径 */
    private String resourcePath;

    /** 路径匹配方式 */
    private String pathType;

    /** 事件id */
    private Long eventId;

    /** 事件名称 */
    private String eventName;

    /** 事件类型 */
    private String eventType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getAppNo() {
        return appNo;
    }

    public void setAppNo(String appNo) {
        this.appNo = appNo;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * What this path means depends on pathType, so the two should be changed together.
     */
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Free text: nothing here checks that the value is equals, startWith or ant, or that
     * resourcePath suits the chosen type.
     */
    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    /**
     * The event id, name and type are set independently, and nothing here ties the name or type to
     * the id.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
