/*
 * Marks an empty Spring configuration class that declares no beans.
 */
package com.dorretia.mmbdf.service.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityAPIBeanConfig {
}
