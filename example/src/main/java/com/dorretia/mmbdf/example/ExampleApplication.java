/*
 * Boots the example host with Spring Boot, scanning both the example and the service packages and
 * loading MyBatis mappers from the audit-log mapper package. Each request first passes fourteen
 * servlet filters, registered as FilterRegistrationBean beans and run in ascending order of values
 * taken from FilterOrderConstant. Three of them sit just below the referer filter and two just
 * above the emoji filter. Eight receive an exclude list through the FILTER_EXCLUDE_URL_LIST init
 * parameter, and the other six see every path. After the chain, Spring MVC runs the integrity
 * interceptor and then the audit-log interceptor.
 */
package com.dorretia.mmbdf.example;

import com.dorretia.mmbdf.service.auditlog.filter.AuditLogToolFilter;
import com.dorretia.mmbdf.service.auditlog.interceptor.AuditLogInterceptor;
import com.dorretia.mmbdf.service.illegalfilter.filter.CommonXssCheckFilter;
import com.dorretia.mmbdf.service.illegalfilter.filter.EmojiCheckFilter;
import com.dorretia.mmbdf.service.illegalfilter.filter.RichTextXssCheckFilter;
import com.dorretia.mmbdf.service.illegalfilter.filter.SqlCheckFilter;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.constant.FilterOrderConstant;
import com.dorretia.mmbdf.service.security.filter.AddResponseHeaderFilter;
import com.dorretia.mmbdf.service.security.filter.DecryptorFilter;
import com.dorretia.mmbdf.service.security.filter.IntegrityFilter;
import com.dorretia.mmbdf.service.security.filter.RefererFilter;
import com.dorretia.mmbdf.service.security.filter.ReplayAttackFilter;
import com.dorretia.mmbdf.service.security.filter.ResponseFilter;
import com.dorretia.mmbdf.service.security.filter.WeakPasswordCheckFilter;
import com.dorretia.mmbdf.service.security.interceptor.IntegrityInterceptor;
import com.dorretia.mmbdf.service.session.filter.CheckSingleSessionFilter;
import com.dorretia.mmbdf.service.session.filter.SessionToolFilter;

import javax.servlet.Filter;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例宿主：启动 Spring Boot，按 FilterOrderConstant 注册过滤器，注册拦截器，提供库从上下文中取的 bean
 */
@SpringBootApplication(scanBasePackages = { "com.dorretia.mmbdf.example", "com.dorretia.mmbdf.service" })
@MapperScan(basePackages = "com.dorretia.mmbdf.service.auditlog.mapper", annotationClass = Mapper.class)
public class ExampleApplication implements WebMvcConfigurer {

    /** 握手之前校验不能通过、或会破坏图片的地址 */
    static final String HANDSHAKE_URLS = "/info,/security-info,/ginfo,/pinfo,/security-pinfo,/gpinfo,/security-api/**,"
            + "/info-bg,/info-mark,/audit-client-resource/version";

    // Injected beans used by addInterceptors. The filters below are created with new instead, so
    // they get no injection.
    @Autowired
    private IntegrityInterceptor integrityInterceptor;

    @Autowired
    private AuditLogInterceptor auditLogInterceptor;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run in the order they are added, so the integrity check runs before the
        // audit log. Only the integrity interceptor excludes /info-mark, and neither interceptor
        // gets HANDSHAKE_URLS.
        registry.addInterceptor(integrityInterceptor).excludePathPatterns("/info-mark");
        registry.addInterceptor(auditLogInterceptor);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public FilterRegistrationBean<Filter> sessionToolFilter() {
        // REFERER_FILTER - 3, - 2 and - 1 place the session tool, response and audit-log tool
        // filters, in that order, directly ahead of the referer check. None of the three has an
        // exclude list, so they also run on the handshake paths.
        return filter(new SessionToolFilter(), FilterOrderConstant.REFERER_FILTER - 3, null);
    }

    @Bean
    public FilterRegistrationBean<Filter> responseFilter() {
        return filter(new ResponseFilter(), FilterOrderConstant.REFERER_FILTER - 2, null);
    }

    @Bean
    public FilterRegistrationBean<Filter> auditLogToolFilter() {
        return filter(new AuditLogToolFilter(), FilterOrderConstant.REFERER_FILTER - 1, null);
    }

    @Bean
    public FilterRegistrationBean<Filter> refererFilter() {
        return filter(new RefererFilter(), FilterOrderConstant.REFERER_FILTER, null);
    }

    @Bean
    public FilterRegistrationBean<Filter> checkSingleSessionFilter() {
        // Ordered by its own SESSION_FILTER constant rather than relative to another filter. Like
        // the filters above, it has no exclude list.
        return filter(new CheckSingleSessionFilter(), FilterOrderConstant.SESSION_FILTER, null);
    }

    @Bean
    public FilterRegistrationBean<Filter> replayAttackFilter() {
        // From here down to the emoji filter, each filter receives HANDSHAKE_URLS. Requests to
        // those addresses are made before the handshake, so they could not pass these checks.
        return filter(new ReplayAttackFilter(), FilterOrderConstant.REPLAY_ATTACK_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> integrityFilter() {
        return filter(new IntegrityFilter(), FilterOrderConstant.INTEGRITY_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> decryptorFilter() {
        return filter(new DecryptorFilter(), FilterOrderConstant.DECRYPTOR_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> richTextXssCheckFilter() {
        return filter(new RichTextXssCheckFilter(), FilterOrderConstant.RICH_XSS_CHECK_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> sqlCheckFilter() {
        return filter(new SqlCheckFilter(), FilterOrderConstant.SQL_CHECK_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> commonXssCheckFilter() {
        return filter(new CommonXssCheckFilter(), FilterOrderConstant.COMMON_XSS_CHECK_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> emojiCheckFilter() {
        return filter(new EmojiCheckFilter(), FilterOrderConstant.EMOJI_CHECK_FILTER, HANDSHAKE_URLS);
    }

    @Bean
    public FilterRegistrationBean<Filter> weakPasswordCheckFilter() {
        // Ordered right after the emoji filter. /login is appended to the same comma-separated
        // list, so this check never sees the login request that sets the weak flag.
        return filter(new WeakPasswordCheckFilter(), FilterOrderConstant.EMOJI_CHECK_FILTER + 1, HANDSHAKE_URLS + ",/login");
    }

    @Bean
    public FilterRegistrationBean<Filter> addResponseHeaderFilter() {
        // Placed two after the emoji filter, which is one after the weak-password filter. It has
        // no exclude list, so it also runs on the handshake answers.
        return filter(new AddResponseHeaderFilter(), FilterOrderConstant.EMOJI_CHECK_FILTER + 2, null);
    }

    // The order value is the only thing that separates the filters in the chain. A null list adds
    // no init parameter. A non-null list goes in as one comma-separated string, as in
    // HANDSHAKE_URLS + ",/login".
    private static FilterRegistrationBean<Filter> filter(Filter filter, int order, String excludeUrlList) {
        FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>(filter);
        bean.setOrder(order);
        if (excludeUrlList != null) {
            bean.addInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST, excludeUrlList);
        }
        return bean;
    }
}
