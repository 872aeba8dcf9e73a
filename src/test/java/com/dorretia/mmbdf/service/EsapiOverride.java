/*
 * Test-only ESAPI configuration that answers string, boolean and int lookups from a map of
 * overrides and falls back to the shipped configuration for every other key. set installs a new
 * instance through SecurityAPI.override, and clear passes null, which the tests call in finally
 * blocks or @AfterAll.
 */
package com.dorretia.mmbdf.service;

import java.util.HashMap;
import java.util.Map;

import org.owasp.esapi.reference.DefaultSecurityConfiguration;

/**
 * 测试用：在已发布的 ESAPI.properties 之上替换个别配置项，例如换用另一个模块实现类。
 */
public class EsapiOverride extends DefaultSecurityConfiguration {

    private final Map<String, String> values;

    private EsapiOverride(Map<String, String> values) {
        this.values = values;
    }

    /**
     * 以 key, value, key, value ... 的形式替换配置，直到 {@link #clear()}
     */
    public static void set(String... keyValues) {
        Map<String, String> values = new HashMap<>();
        // Arguments must come in pairs, since an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException. Each set call starts from an empty map, so earlier
        // overrides are dropped.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        SecurityAPI.override(new EsapiOverride(values));
    }

    public static void clear() {
        SecurityAPI.override(null);
    }

    @Override
    public String getStringProp(String propertyName) {
        String value = values.get(propertyName);
        return value != null ? value : super.getStringProp(propertyName);
    }

    @Override
    public Boolean getBooleanProp(String propertyName) {
        String value = values.get(propertyName);
        // Boolean.valueOf gives true only for "true" in any letter case; anything else is false.
        return value != null ? Boolean.valueOf(value) : super.getBooleanProp(propertyName);
    }

    @Override
    public int getIntProp(String propertyName) {
        String value = values.get(propertyName);
        // A non-numeric override throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : super.getIntProp(propertyName);
    }
}
