/*
 * Serializable record of the logged-in user kept with the session: ids and names of the user, the
 * roles and the organisations. Each list is held as one String; the audit test stores role ids as
 * "r1,r2". No field is checked or required.
 */
package com.dorretia.mmbdf.service.session.entity;

import java.io.Serializable;

/**
 * 会话中保存的登录用户信息，随会话保存在缓存中
 */
public class SessionUserEntity implements Serializable {

    /**
     * Cached copies are deserialized against this value, so changing it makes stored sessions fail
     * to load with InvalidClassException.
     */
    private static final long serialVersionUID = -6720931544869130525L;

    // 用户id
    private String userId;

    // 用户名称
    private String userName;

    // 登录账号
    private String accountName;

    // 角色id列表
    private String roleIds;

    // 角色名称列表
    private String roleNames;

    // 机构id列表
    private String organIds;

    // 机构名称列表
    private String organNames;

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

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(String roleIds) {
        this.roleIds = roleIds;
    }

    public String getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(String roleNames) {
        this.roleNames = roleNames;
    }

    public String getOrganIds() {
        return organIds;
    }

    public void setOrganIds(String organIds) {
        this.organIds = organIds;
    }

    public String getOrganNames() {
        return organNames;
    }

    public void setOrganNames(String organNames) {
        this.organNames = organNames;
    }
}
