/*
 * Passes the application context to SecurityAPI during context initialization, which happens
 * before refresh. This way the filters built with new in ExampleApplication can reach beans
 * through SecurityAPI as soon as they start.
 */
package com.dorretia.mmbdf.example;

import com.dorretia.mmbdf.service.SecurityAPI;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 在过滤器启动前把 Spring 上下文交给 SecurityAPI（注册于 META-INF/spring.factories）
 */
public class SecurityContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        SecurityAPI.setSpringContext(context);
    }
}
