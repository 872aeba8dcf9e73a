/*
 * Sends each audit record to a remote service by HTTP POST instead of writing it locally, again as
 * a lazily created double-checked singleton whose constructor runs init. init takes the
 * RestTemplate bean from SecurityAPI's Spring context and reads the target URL from configuration
 * under the key saveUrl. Both must therefore be available before the first getInstance call.
 */
package com.dorretia.mmbdf.service.auditlog.helper;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;
import com.dorretia.mmbdf.service.auditlog.helper.api.IAuditLogHelper;
import com.dorretia.mmbdf.service.security.entity.RespObject;
import com.dorretia.mmbdf.service.security.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * <p>文件名称:     AuditLogRestTemplateHelper.java </p>
 * <p>文件描述:     审计信息rest调用开关 </p>
 */
public class AuditLogRestTemplateHelper implements IAuditLogHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogRestTemplateHelper.class);

    public static final String PREFIX = "ESAPI.auditLogRestTemplateHelper.";

    public static final String SAVE_URL = "saveUrl";

    private static volatile IAuditLogHelper singletonInstance;

    private RestTemplate restTemplate;

    private String saveUrl ;

    private AuditLogRestTemplateHelper() {
        init();
    }

    public static IAuditLogHelper getInstance() {
        if (singletonInstance == null) {
            synchronized (AuditLogRestTemplateHelper.class) {
                if (singletonInstance == null) {
                    singletonInstance = new AuditLogRestTemplateHelper();
                }
            }
        }
        return singletonInstance;
    }


    @Override
    public void init() {
        //加载spring中审计操作远程实现类
        restTemplate = SecurityAPI.getSpringContext().getBean(RestTemplate.class);
        //加载配置文件数据
        saveUrl =Utils.getConfig(SAVE_URL);
        LOGGER.info("AuditLogRestTemplateHelper 初始化完成");

    }


    /**
     * The record goes as the request body, and the reply is converted to RespObject and then
     * discarded. Failures raised by RestTemplate are not caught here and reach the caller.
     */
    @Override
    public void saveAuditLog(AuditLogEntity auditLog) {
        //发送请求
        restTemplate.postForObject(saveUrl,auditLog,RespObject.class);
    }
}
