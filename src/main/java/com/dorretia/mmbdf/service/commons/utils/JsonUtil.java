/*
 * Parses JSON object text into a Map with fastjson, returning null for blank input and for parse
 * failures instead of throwing.
 */
package com.dorretia.mmbdf.service.commons.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON工具
 */
public class JsonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtil.class);

    private JsonUtil() {
    }

    /**
     * json对象字符串转换成Map，字符串为空或不是json对象时返回null
     *
     * @param json json字符串
     * @return Map
     */
    public static Map<String, Object> toMap(String json) {
        // Whitespace-only input counts as empty and also yields null.
        if (json == null || "".equals(json.trim())) {
            return null;
        }
        try {
            JSONObject object = JSON.parseObject(json);
            // The returned map is the parsed object's own backing map. parseObject can also return
            // null, and that is passed on as null.
            return object == null ? null : object.getInnerMap();
        } catch (Exception e) {
            // Only the input text is logged; the exception itself is dropped.
            LOGGER.warn("json转换Map失败：{}", json);
            return null;
        }
    }
}
