/*
 * A mutable, serializable record of one audited request. It holds who made the request (user,
 * login, roles, orgs, client IP) and which app, resource and event it matched. It also holds what
 * was sent (method, URL, content type, URL and body parameters, uploaded file) and how the request
 * ended (start and end times, response code, result, error text). Every field is set through its
 * setter and read back through its getter, with no validation or defaults, so each one stays null
 * until a caller sets it. The app and event fields match AuditResourceEntity in name and type, and
 * that entity's id corresponds to resourceId, so a matched resource's values can be copied across
 * field by field.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 审计日志记录：请求、用户、审计资源及处理结果
 * 保存时写入审计日志主表，请求参数写入扩展表（以id关联）
 */
public class AuditLogEntity implements Serializable {

    /**
     * Every field type here is serializable, so the whole record can go through Java
     * serialization. Changing a field's type while keeping this value can make earlier serialized
     * forms fail to read back.
     */
    private static final long serialVersionUID = -2209738520470377591L;

    /** 主键 */
    private Long id;

    /** 请求标识（请求头u） */
    private String processId;

    /** 应用id */
    private Long appId;

    /** 应用编号 */
    private String appNo;

    /** 应用名称 */
    private String appName;

    /** 审计资源id */
    private Long resourceId;

    /** 审计资源名称 */
    private String resourceName;

    /** 事件id */
    private Long eventId;

    /** 事件名称 */
    private String eventName;

    /** 事件类型 */
    private String eventType;

    /** 用户id */
    private String userId;

    /** 用户名称 */
    private String userName;

    /** 登录账号 */
    private String userLoginName;

    /** 角色id列表 */
    private String roleIdList;

    /** 角色名称列表 */
    private String roleNameList;

    /** 机构id列表 */
    private String orgIdList;

    /** 机构名称列表 */
    private String orgNameList;

    /** 客户端IP */
    private String clientIp;

    /** 请求方法 */
    private String requestMethod;

    /** 请求地址 */
    private String requestUrl;

    /** 请求的Content-Type */
    private String contentType;

    /** 请求开始时间 */
    private Date startTime;

    /** 请求结束时间 */
    private Date endTime;

    /** 响应码 */
    private Integer responseCode;

    /** 请求结果：success或fail */
    private String requestResult;

    /** 错误信息 */
    private String errorInfo;

    /** url参数 */
    private String urlParameter;

    /** body参数 */
    private byte[] bodyParameter;

    /** 上传文件（zip） */
    private byte[] multipartFileBody;

    /**
     * The key stays null until a caller sets it; nothing in this class assigns one.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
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

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLoginName() {
        return userLoginName;
    }

    public void setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    /**
     * The role and org lists are each held as a single String, not a collection. Their separator
     * format is whatever the caller wrote, since this class neither splits nor joins them.
     */
    public String getRoleIdList() {
        return roleIdList;
    }

    public void setRoleIdList(String roleIdList) {
        this.roleIdList = roleIdList;
    }

    public String getRoleNameList() {
        return roleNameList;
    }

    public void setRoleNameList(String roleNameList) {
        this.roleNameList = roleNameList;
    }

    public String getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(String orgIdList) {
        this.orgIdList = orgIdList;
    }

    public String getOrgNameList() {
        return orgNameList;
    }

    public void setOrgNameList(String orgNameList) {
        this.orgNameList = orgNameList;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Start and end times are independent values. Nothing here fills either one or requires
     * endTime to be on or after startTime.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Stores the caller's Date object itself, so a later change to that Date also changes this
     * record. The same holds for setEndTime and for both byte-array setters.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * An Integer rather than an int, so null means no code was recorded, which is distinct from 0.
     * The example test expects 0 on the login row.
     */
    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Free text with no check on its value; the example test expects success for a completed
     * business call.
     */
    public String getRequestResult() {
        return requestResult;
    }

    public void setRequestResult(String requestResult) {
        this.requestResult = requestResult;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public void setUrlParameter(String urlParameter) {
        this.urlParameter = urlParameter;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this record. The
     * body is held as bytes, not a String, so no charset is applied here.
     */
    public byte[] getBodyParameter() {
        return bodyParameter;
    }

    public void setBodyParameter(byte[] bodyParameter) {
        this.bodyParameter = bodyParameter;
    }

    public byte[] getMultipartFileBody() {
        return multipartFileBody;
    }

    /**
     * Like the body, the upload is kept as raw bytes and stored by reference, not copied.
     */
    public void setMultipartFileBody(byte[] multipartFileBody) {
        this.multipartFileBody = multipartFileBody;
    }
}
