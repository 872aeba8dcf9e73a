package com.dorretia.mmbdf.service.auditlogserver.helper.api;

import java.util.List;
import java.util.Map;

/**
 * @title 获取本地审计策略中的用户、角色、组织
 */
public interface IAuditPolicyHelper {

    /**
     * 获取用户数据列表
     * @return
     */
    List<Map<String, Object>> getUserList(Map<String, Object> param);

    /**
     * 获取角色数据列表
     * @return
     */
    List<Map<String, Object>> getRoleList(Map<String, Object> param);

    /**
     * 获取组织数据列表
     * @return
     */
    List<Map<String, Object>> getOrganList(Map<String, Object> param);
}
