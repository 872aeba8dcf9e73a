/*
 * Wraps the AES tool from SecurityAPI for database values. Null or empty input returns null
 * without calling the tool. Any failure from the tool is logged, then rethrown as an unchecked
 * RuntimeException that keeps the original cause, so callers need no checked-exception handling.
 */
package com.dorretia.mmbdf.service.security.utils;

import com.dorretia.mmbdf.service.SecurityAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加解密 用于 DB服务
 *
 */
public class DataEcryptUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataEcryptUtils.class);

    /**
     * 加密数据，失败时抛出RuntimeException
     *
     * @param data
     * @return
     */
    public static String encryptData(String data) {
        try {
            // The empty string also maps to null, so encrypting "" and then decrypting the stored
            // value gives null, not "".
            if (data == null || "".equals(data)) {
                return null;
            }
            return SecurityAPI.encryptTool().encryptByAes(data);
        } catch (Exception e) {
            LOGGER.error("加密数据失败", e);
            throw new RuntimeException("加密数据失败", e);
        }
    }

    /**
     * 解密数据，失败时抛出RuntimeException
     *
     * @param data
     * @return
     */
    public static String decryptData(String data) {
        try {
            if (data == null || "".equals(data)) {
                return null;
            }
            return SecurityAPI.encryptTool().decryptByAes(data);
        } catch (Exception e) {
            LOGGER.error("解密数据失败", e);
            throw new RuntimeException("解密数据失败", e);
        }
    }
}
