/*
 * Supplies the current application's audit resource list from a cache and falls back to the
 * database when the cache holds no version. Each application has one hash, keyed by
 * AUDITLOG_RESOURCE_PREFIX plus appNo. In it, the version sits under the AUDITLOG_RESOURCE_VERSION
 * field, and each list sits under AUDITLOG_RESOURCE_RESOURCE plus that version. A double-checked
 * singleton builds the helper, and init fetches the mapper bean and registers the audit-log cache
 * scope before any read.
 */
package com.dorretia.mmbdf.service.auditlog.helper;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.constant.AuditLogConstant;
import com.dorretia.mmbdf.service.auditlog.entity.AuditResourceEntity;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditResourceClientHelper;
import com.dorretia.mmbdf.service.auditlog.mapper.AuditResourceHelperDefaultMapper;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <p>文件名称:     AuditResourceReidsClientHelper.java </p>
 * <p>文件描述:     审计资源redis方式实现客户端，刷新静态资源机制</p>
 */
public class AuditResourceReidsClientHelper implements IAuditResourceClientHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditResourceReidsClientHelper.class);

    public static final String PREFIX = "ESAPI.AuditResourceReidsClientHelper.";

    private static volatile IAuditResourceClientHelper singletonInstance;

    private AuditResourceHelperDefaultMapper auditResourceDefaultMapper = null;

    private AuditResourceReidsClientHelper() {
        init();
    }

    public static IAuditResourceClientHelper getInstance() {
        if (singletonInstance == null) {
            synchronized (AuditResourceReidsClientHelper.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AuditResourceReidsClientHelper();
                }
            }
        }
        return singletonInstance;
    }

    private void init() {
        //加载spring上下文，初始化redis中审计资源管理存储空间
        ConfigurableApplicationContext ac = SecurityAPI.getSpringContext();
        auditResourceDefaultMapper = ac.getBean(AuditResourceHelperDefaultMapper.class);
        //提前申请管理域空间
        SecurityAPI.cacheTool().addScope(Constant.SCOPE_AUDITLOG, 0, false);
    }

    /**
     * @Desc 初始化资源列表
     */
    @Override
    public List<AuditResourceEntity> initResourceList() {

        AuditResourceEntity auditResourceEntity;
        //缓存中没有版本时，从数据库里查找资源数据
        String version=getServerVersion();
        // When Utils.isEmpty reports no cached version, the list is read from the database
        // filtered by appNo, because there is no version from which to form the resource field
        // name.
        if(Utils.isEmpty(version)){
            String appNo = SecurityAPI.auditLogTool().getAppNo();
            //过滤关键字
            auditResourceEntity = new AuditResourceEntity();
            //过滤AppNo
            auditResourceEntity.setAppNo(appNo);
            return  auditResourceDefaultMapper.getResourceList(auditResourceEntity);
        }
        // Otherwise getResourceList reads the version a second time and looks up the list stored
        // for it.
        return getResourceList();
    }

    /**
     * @Desc 获取资源列表
     */
    @Override
    public List<AuditResourceEntity> getResourceList() {
        String appNo = SecurityAPI.auditLogTool().getAppNo();
        // For appNo A1 and cached version 3, the hash key is AUDITLOG_RESOURCE_PREFIX + "A1" and
        // the field is AUDITLOG_RESOURCE_RESOURCE + "3". If the version is null, string
        // concatenation makes the field end in "null".
        return SecurityAPI.cacheTool().getHashValue(Constant.SCOPE_AUDITLOG,
                AuditLogConstant.AUDITLOG_RESOURCE_PREFIX+ appNo,AuditLogConstant.AUDITLOG_RESOURCE_RESOURCE+ getServerVersion());

    }

    /**
     * @Desc 获取服务端版本
     */
    @Override
    public String getServerVersion() {
        String appNo = SecurityAPI.auditLogTool().getAppNo();
        return  SecurityAPI.cacheTool().getHashValue(Constant.SCOPE_AUDITLOG,AuditLogConstant.AUDITLOG_RESOURCE_PREFIX+appNo ,AuditLogConstant.AUDITLOG_RESOURCE_VERSION);
    }
}
