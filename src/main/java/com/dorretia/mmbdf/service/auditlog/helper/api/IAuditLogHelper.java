package com.dorretia.mmbdf.service.auditlog.helper.api;

import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;

/**
 * <p>
 *       记录日志接口
 * </p>
 */
public interface IAuditLogHelper {
    /**
     * <p>
     *       数据库存储日志 方法实现
     * </p>
     *
     * @param auditLog 审计日志信息
     */
    void saveAuditLog(AuditLogEntity auditLog);

    /**
     * <p>
     *      初始化
     * </p>
     */
    void init();
}
