/*
 * A plain holder for one app's audit resources and a version string. It keeps the full resource
 * list and three sub-lists, one for each path match type named on AuditResourceEntity. The
 * container neither fills nor checks these lists. Whoever builds it must put each resource into
 * the full list and into the sub-list for its pathType, because nothing here keeps the lists in
 * step.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

import java.util.List;

/**
 * 当前加载的审计资源，按路径匹配方式分类
 */
public class AuditResourceContainer {

    /** 资源版本 */
    private String version;

    /** 应用id */
    private Long appId;

    /** 应用编号 */
    private String appNo;

    /** 应用名称 */
    private String appName;

    /** 全部资源 */
    private List<AuditResourceEntity> resourceList;

    /** equals类型的资源 */
    private List<AuditResourceEntity> equalsResourceList;

    /** startWith类型的资源 */
    private List<AuditResourceEntity> startWithResourceList;

    /** ant类型的资源 */
    private List<AuditResourceEntity> antResourceList;

    /**
     * 创建空的资源容器，由调用方填入资源列表
     */
    public static AuditResourceContainer newInstance() {
        // Every field starts null, including all four lists, so readers must allow for a null list
        // until its setter has run.
        return new AuditResourceContainer();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public List<AuditResourceEntity> getResourceList() {
        return resourceList;
    }

    /**
     * Keeps the caller's list, not a copy, so later changes to that list show through this
     * container; the three sub-list setters behave the same way.
     */
    public void setResourceList(List<AuditResourceEntity> resourceList) {
        this.resourceList = resourceList;
    }

    public List<AuditResourceEntity> getEqualsResourceList() {
        return equalsResourceList;
    }

    public void setEqualsResourceList(List<AuditResourceEntity> equalsResourceList) {
        this.equalsResourceList = equalsResourceList;
    }

    public List<AuditResourceEntity> getStartWithResourceList() {
        return startWithResourceList;
    }

    public void setStartWithResourceList(List<AuditResourceEntity> startWithResourceList) {
        this.startWithResourceList = startWithResourceList;
    }

    public List<AuditResourceEntity> getAntResourceList() {
        return antResourceList;
    }

    public void setAntResourceList(List<AuditResourceEntity> antResourceList) {
        this.antResourceList = antResourceList;
    }
}
