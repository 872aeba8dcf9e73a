/*
 * Boots a Spring Boot host for audit tests. It registers the session, response and audit filters
 * with fixed orders 1, 2 and 3 and adds the audit interceptor to Spring MVC. It also exposes
 * /audit-test endpoints that return a failed result, throw, or echo the request URI, so tests can
 * drive each outcome over real HTTP.
 */
package com.dorretia.mmbdf.service.auditlog;

import com.dorretia.mmbdf.service.auditlog.filter.AuditLogToolFilter;
import com.dorretia.mmbdf.service.auditlog.interceptor.AuditLogInterceptor;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.filter.ResponseFilter;
import com.dorretia.mmbdf.service.session.filter.SessionToolFilter;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 审计测试的宿主：H2 数据源（由 auditlog-schema.sql 建表）、会话、响应与审计过滤器、审计拦截器
 */
@SpringBootApplication
@RestController
public class AuditTestApplication implements WebMvcConfigurer {

    @Autowired
    private AuditLogInterceptor auditLogInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(auditLogInterceptor);
    }

    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    FilterRegistrationBean<Filter> sessionToolFilter() {
        return filter(new SessionToolFilter(), 1);
    }

    @Bean
    FilterRegistrationBean<Filter> responseFilter() {
        return filter(new ResponseFilter(), 2);
    }

    @Bean
    FilterRegistrationBean<Filter> auditLogToolFilter() {
        return filter(new AuditLogToolFilter(), 3);
    }

    /**
     * Lower order values run first, so a request passes the session filter before the response
     * filter and the audit filter.
     */
    private static FilterRegistrationBean<Filter> filter(Filter filter, int order) {
        FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>(filter);
        bean.setOrder(order);
        return bean;
    }

    @RequestMapping("/audit-test/fail")
    public R fail() {
        // Returns a normal response whose body is a failed result with code 4001, unlike error,
        // which throws.
        return R.failed(4001, "参数错误");
    }

    @RequestMapping("/audit-test/error")
    public R error() {
        // The uncaught exception lets tests see what gets audited when a handler fails.
        throw new IllegalStateException("业务异常");
    }

    /**
     * Catches every other /audit-test path; Spring prefers the more specific fail and error
     * mappings over this wildcard.
     */
    @RequestMapping("/audit-test/**")
    public R any(HttpServletRequest req) {
        return R.ok(req.getRequestURI());
    }
}
