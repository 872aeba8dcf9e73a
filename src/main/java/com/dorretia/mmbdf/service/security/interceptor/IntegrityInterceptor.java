/*
 * Spring MVC interceptor that, before a handler runs, sends requests already wrapped as Spring's
 * standard multipart request to the integrity checker and lets every other request through
 * unchecked.
 */
package com.dorretia.mmbdf.service.security.interceptor;

import com.dorretia.mmbdf.service.SecurityAPI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 完整性校验拦截器
 */
@Component
public class IntegrityInterceptor implements HandlerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrityInterceptor.class);

    /**
     * 配置前缀
     */
    public static final String PREFIX = "ESAPI.integrityInterceptor.";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (request instanceof StandardMultipartHttpServletRequest) {
            // The checker's boolean becomes the result of preHandle, so false stops the handler
            // from running; the third argument is always passed as null.
            return SecurityAPI.integrityChecker().doMultipartCheck(request, response, null);
        }
        return true;
    }

}
