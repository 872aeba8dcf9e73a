/*
 * Runs the masking tool from SecurityAPI against one sample of each kind of personal data, then
 * against blank, null and too-short input.
 */
package com.dorretia.mmbdf.service.security.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.tools.api.IDesensibilisationTool;

import org.junit.jupiter.api.Test;

class DesensibilisationToolTest {

    private final IDesensibilisationTool tool = SecurityAPI.desensibilisationTool();

    @Test
    void eachKindOfDataIsMasked() {
        assertEquals("张**", tool.chineseName("张三丰"));
        assertEquals("11010119900307****", tool.identityCard("110101199003071234"));
        assertEquals("12345****", tool.socialSecurityNumber("123456789"));
        assertEquals("6222*********0123", tool.bankCard("6222021234567890123"));
        assertEquals("zha*****@example.com", tool.email("zhangsan@example.com"));
        // Each expectation fixes how many characters stay visible. For example, the 11-digit phone
        // number keeps its first 7 digits and masks the last 4.
        assertEquals("1381234****", tool.phoneNumber("13812345678"));
        assertEquals("21****", tool.postcode("210000"));
        assertEquals("江苏省南" + "*****************" + "二层28号", tool.desensitizedAddress("江苏省南京市鼓楼区中山路一号大厦三单元十二层28号"));
    }

    @Test
    void emptyAndShortValuesAreKept() {
        // Blank or null input gives an empty string for these kinds, but phoneNumber returns null
        // for null. An email whose local part is only three characters comes back unchanged.
        assertEquals("", tool.chineseName(" "));
        assertEquals("", tool.bankCard(null));
        assertEquals("abc@x.cn", tool.email("abc@x.cn"));
        assertEquals(null, tool.phoneNumber(null));
        assertEquals("", tool.desensitizedAddress(""));
    }
}
