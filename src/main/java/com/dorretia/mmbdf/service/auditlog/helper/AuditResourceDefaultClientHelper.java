/*
 * Supplies the current application's audit resource list straight from the database, with no
 * caching. A double-checked singleton builds the helper, and its private init fetches the
 * AuditResourceHelperDefaultMapper bean from SecurityAPI's Spring context. initResourceList and
 * getResourceList run the same query, so the start-up load and every later read both hit the
 * database. The server version comes from the static AuditResourceServerVersion holder rather than
 * from the mapper.
 */
package com.dorretia.mmbdf.service.auditlog.helper;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceServerVersion;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditResourceClientHelper;
import com.dorretia.mmbdf.service.auditlog.mapper.AuditResourceHelperDefaultMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>文件名称:     AuditResourceDefaultClientHelper.java </p>
 * <p>文件描述:     默认审计资源客户端信息处理类，不做重复加载。</p>
 */
public class AuditResourceDefaultClientHelper implements IAuditResourceClientHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditResourceDefaultClientHelper.class);

    public static final String PREFIX = "ESAPI.auditResourceDefaultHelper.";

    private static volatile IAuditResourceClientHelper singletonInstance;

    private AuditResourceHelperDefaultMapper auditResourceDefaultMapper =null;

    private AuditResourceDefaultClientHelper() {
        init();
    }

    public static IAuditResourceClientHelper getInstance() {
        if (singletonInstance == null) {
            synchronized (AuditResourceDefaultClientHelper.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AuditResourceDefaultClientHelper();
                }
            }
        }
        return singletonInstance;
    }

    private void init(){
        //加载spring里，从数据库中查找审计资源信息东西。
        auditResourceDefaultMapper = SecurityAPI.getSpringContext().getBean(AuditResourceHelperDefaultMapper.class);


    }

    /**
     * @Desc 初始化资源列表
     */
    @Override
    public List<AuditResourceEntity> initResourceList() {
        // The initial load and later reads share one path, so the first list is built exactly as
        // later ones are.
        return getResourceList();
    }

    /**
     * @Desc 获取资源列表
     */
    @Override
    public List<AuditResourceEntity> getResourceList() {
        // The query filter is a fresh entity on which only the application number from the audit
        // log tool is set, so this helper selects rows by appNo alone.
        AuditResourceEntity auditResourceEntity=new AuditResourceEntity();
        //过滤AppNo
        auditResourceEntity.setAppNo(SecurityAPI.auditLogTool().getAppNo());

        return auditResourceDefaultMapper.getResourceList(auditResourceEntity);
    }

    /**
     * @Desc 获取服务端版本
     */
    @Override
    public String getServerVersion() {
        return AuditResourceServerVersion.getServerVersion();
    }


}
