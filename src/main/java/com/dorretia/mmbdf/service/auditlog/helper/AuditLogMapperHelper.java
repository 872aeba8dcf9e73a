/*
 * Writes audit records straight to the database through the AuditLogMapper bean and exists as a
 * lazily created singleton. getInstance uses double-checked locking on a volatile field, and the
 * private constructor runs init, which fetches the mapper from SecurityAPI's Spring context. That
 * context must therefore be ready before the first getInstance call.
 */
package com.dorretia.mmbdf.service.auditlog.helper;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditLogHelper;
import com.dorretia.mmbdf.service.auditlog.mapper.AuditLogMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 审计核心能力配置化开关 <p>
 * 审计信息记录类:采用mapper数据库持久化
 *
 */
public class AuditLogMapperHelper implements IAuditLogHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogMapperHelper.class);

    public static final String PREFIX = "ESAPI.auditLogMapperHelper.";

    private static volatile IAuditLogHelper singletonInstance;

    private AuditLogMapper auditLogMapper;

    private AuditLogMapperHelper() {
        init();
    }

    public static IAuditLogHelper getInstance() {
        if (singletonInstance == null) {
            synchronized (AuditLogMapperHelper.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AuditLogMapperHelper();
                }
            }
        }
        return singletonInstance;
    }


    @Override
    public void init(){
        //初始化mapper审计信息操作类。
        auditLogMapper=SecurityAPI.getSpringContext().getBean(AuditLogMapper.class);
        LOGGER.info("AuditLogMapperHelper  初始化完成");
    }

    /**
     *@Description  保存审计信息记录 <p>
     */
    @Override
    public void saveAuditLog(AuditLogEntity auditLog) {
        //保存审计信息主表
        if(auditLog.getAppId()==null ||auditLog.getAppId().longValue()==0L ){
            // A null appId, or one equal to 0L, takes addWithNoAppId; any other value, such as 5L,
            // uses add. After either insert the detail row is always added, and a mapper exception
            // from either step reaches the caller.
            auditLogMapper.addWithNoAppId(auditLog);
        }else {
            auditLogMapper.add(auditLog);
        }
        //保存审计信息扩展表
        auditLogMapper.addDetail(auditLog);

    }
}
