/*
 * Carries one audit policy as a plain bean: its name, description, time window, the users,
 * organizations, roles and IPs it covers, and the application it belongs to. Bean Validation
 * annotations require a name of at most 30 characters and cap each id list at 1000 characters and
 * the description at 100. These limits only take effect where a validator is run on the object.
 * Members are held as single strings rather than collections, so splitting them into entries is
 * left to the code that reads them.
 */
package com.dorretia.mmbdf.service.auditlog.entity;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Length;

public class AuditPolicyEntity {
    private Long       id;
    /**
     * Both checks apply: null fails NotNull, while Length accepts null but rejects 31 characters
     * or more. An empty string passes both.
     */
    @NotNull(message = "策略名称不能为空")
    @Length(max = 30, message = "策略名称不能超过30个字符")
    private String     policyName;

    /**
     * Stored as text with no format or ordering check, so nothing here stops an end that comes
     * before the start.
     */
    private String     startTime;
    private String     endTime;
    /**
     * The limit counts characters of the whole string, not entries, so how many users fit depends
     * on how long their ids are.
     */
    @Length(max = 1000, message = "选择人员过多")
    private String     userIdList;
    @Length(max = 1000, message = "选择机构过多")
    private String     orgIdList;
    @Length(max = 1000, message = "选择角色过多")
    private String roleIdList;
    /**
     * The name lists and ipList carry no length constraint, unlike the matching id lists.
     */
    private String userNameList;
    private String orgNameList;
    private String roleNameList;
    private String     ipList;
    @Length(max = 100, message = "描述不能超过100个字符")
    private String     description;

    private Date       createTime;

    private Long       appId;

    private String     applicationName;

    public String getRoleIdList() {return roleIdList;}

    public void setRoleIdList(String roleIdList) {this.roleIdList = roleIdList;}

    public String getUserNameList() {return userNameList;}

    public void setUserNameList(String userNameList) {this.userNameList = userNameList;}

    public String getOrgNameList() {return orgNameList;}

    public void setOrgNameList(String orgNameList) {this.orgNameList = orgNameList;}

    public String getRoleNameList() {return roleNameList;}

    public void setRoleNameList(String roleNameList) {this.roleNameList = roleNameList;}

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(String userIdList) {
        this.userIdList = userIdList;
    }

    public String getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(String orgIdList) {
        this.orgIdList = orgIdList;
    }

    public String getIpList() {
        return ipList;
    }

    public void setIpList(String ipList) {
        this.ipList = ipList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
