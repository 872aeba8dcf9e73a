/*
 * Converts between JSON text and Java objects, using Jackson for single objects and fastjson for
 * arrays. The string and long array helpers take a whole JSON document. They read it into a map
 * through JsonUtil, take its "data" entry, and parse that entry's string form as a JSON array.
 */
package com.dorretia.mmbdf.service.security.utils;

import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorretia.mmbdf.service.commons.utils.JsonUtil;

import java.io.IOException;
import java.util.Map;

/**
 * NO LOCK
 *
 */
public class JsonUtils {

    public JsonUtils() {
    }

    /**
     * json转换成Object
     *
     * @param json
     * @param t
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static <T> T json2Obj(String json, Class<T> t) throws JsonParseException,
            JsonMappingException, IOException {
        // A new ObjectMapper is built on every call, so no mapper settings carry over between
        // calls.
        ObjectMapper om = new ObjectMapper();
        return (T) om.readValue(json, t);
    }

    /**
     * Object转换成json
     *
     * @param obj
     * @return
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    public static String obj2json(Object obj) throws JsonParseException, JsonMappingException,
            IOException {
        // A null object or an empty String gives null instead of the text Jackson would write for
        // them.
        if (obj == null || "".equals(obj)) {
            return null;
        }
        ObjectMapper om = new ObjectMapper();
        return om.writeValueAsString(obj);
    }

    /**
     * json格式字符串转换成数组
     * @param jsonString
     * @param clazz
     * @return
     */
    public static <T> Object[] getJsonToArray(String jsonString, Class<T> clazz) {
        // Each element is converted to clazz one at a time, but the results go into a plain
        // Object[], so callers cast each entry themselves.
        JSONArray array = JSONArray.parseArray(jsonString);
        Object[] object = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            T object2 = array.getObject(i, clazz);
            object[i] = object2;
            System.out.println(object2);
        }
        return object;
    }

    public static String[] getJsonToArrayStr(String jsonString) {
        Map<String, Object> map = JsonUtil.toMap(jsonString);
        // Returns null both when no map comes back and when the map has no "data" entry, so
        // callers must check for null rather than an empty array.
        if(map == null || map.get("data") == null){
            return null;
        }
        // The entry is turned back into text and re-parsed, so its string form must be JSON array
        // text; when it is, {"data":["a","b"]} gives the two-element array a, b.
        String arrStr = map.get("data").toString();
        JSONArray array = JSONArray.parseArray(arrStr);
        String[] object = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            String str = array.getObject(i, String.class);
            object[i] = str;
        }
        return object;
    }

    /**
     * Follows the same steps as getJsonToArrayStr, except that each array element is converted to
     * Long.
     */
    public static Long[] getJsonToArrayLong(String jsonString) {
        Map<String, Object> map = JsonUtil.toMap(jsonString);
        if(map == null || map.get("data") == null){
            return null;
        }
        String arrStr = map.get("data").toString();
        JSONArray array = JSONArray.parseArray(arrStr);
        Long[] object = new Long[array.size()];
        for (int i = 0; i < array.size(); i++) {
            Long str = array.getObject(i, Long.class);
            object[i] = str;
        }
        return object;
    }
}
