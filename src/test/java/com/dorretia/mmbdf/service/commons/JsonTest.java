/*
 * Checks that the R result serializes both with JsonUtils and with fastjson, and that JsonUtils
 * reads arrays only from a data field.
 */
package com.dorretia.mmbdf.service.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.dorretia.mmbdf.service.commons.utils.JsonUtil;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void answersAreWrittenAsJsonByBothLibraries() throws Exception {
        Map<String, Object> back = JsonUtils.json2Obj(JsonUtils.obj2json(R.ok(Collections.singletonMap("k", "v"))),
                HashMap.class);
        // A successful result carries code 0 and its payload under data.
        assertEquals(0, back.get("code"));
        assertEquals(Collections.singletonMap("k", "v"), back.get("data"));

        Map<String, Object> failed = JsonUtil.toMap(JSON.toJSONString(R.failed(471, "非法请求")));
        assertEquals(471, failed.get("code"));
        assertEquals("非法请求", failed.get("msg"));
        // R.failed with only a message defaults to code 1.
        assertEquals(1, JsonUtil.toMap(JSON.toJSONString(R.failed("请求异常"))).get("code"));
    }

    @Test
    void arraysAreReadFromTheDataFieldOnly() {
        assertArrayEquals(new String[] { "a", "b" }, JsonUtils.getJsonToArrayStr("{\"code\":0,\"data\":[\"a\",\"b\"]}"));
        assertArrayEquals(new Long[] { 3L, 4L }, JsonUtils.getJsonToArrayLong("{\"data\":[3,4]}"));
        // A missing data field and unparsable input both give null rather than an exception.
        assertNull(JsonUtils.getJsonToArrayStr("{\"code\":0}"));
        assertNull(JsonUtils.getJsonToArrayLong("not json"));
        // getJsonToArray parses a top-level array into typed elements, unlike the data-field
        // helpers above.
        assertEquals(2, JsonUtils.getJsonToArray("[{\"code\":1},{\"code\":2}]", R.class).length);
    }
}
