/*
 * Spring MVC interceptor that adds multipart request data to the audit log entry already held for
 * the current thread. It reads that entry through the audit log tool, so it only acts when
 * initAuditLog stored an entry earlier on the same thread; otherwise getAuditLog returns null and
 * nothing is recorded.
 */
package com.dorretia.mmbdf.service.auditlog.interceptor;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.auditlog.entity.AuditLogEntity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * <p>
 *      审计日志拦截器
 * </p>
 */
@Component
public class AuditLogInterceptor implements HandlerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogInterceptor.class);
    public static final String PREFIX = "ESAPI.auditLogInterceptor.";
    public static final String IS_SAVE_MULTIPARTBODY = PREFIX+ "isSaveMultipartBody";

    @SuppressWarnings("unused")
	@Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse response, Object handler) throws Exception {
        AuditLogEntity log = SecurityAPI.auditLogTool().getAuditLog();
        // Only multipart requests are handled here, because initAuditLog skips reading the body
        // when the content is multipart.
        if(log != null&& req instanceof StandardMultipartHttpServletRequest) {
            try {
                log.setBodyParameter(SecurityAPI.parseRequestTool().getJsonByteFromParameterMap(req));
            } catch (Exception e) {
                LOGGER.error("获取body体参数失败", e);
            }

            // File contents are stored only when the isSaveMultipartBody property is true; each
            // read failure is logged without affecting the other read.
            if(SecurityAPI.securityConfiguration().getBooleanProp(IS_SAVE_MULTIPARTBODY)){
                try {
                    log.setMultipartFileBody(SecurityAPI.parseRequestTool().getMultipartFileBody((StandardMultipartHttpServletRequest)req));
                } catch (Exception e) {
                    LOGGER.error("获取上传文件参数失败", e);
                }
            }
        }
        // The request always continues, whatever was recorded.
        return true;
    }
}
