/*
 * Computes salted or unsalted MD5 digests as lowercase hex and checks text against an expected
 * digest. Both md5DigestAsHex overloads feed the salt into the digest before the data. The
 * one-argument digest and the two-argument check pass a null salt down to the salted forms, so
 * every path ends in the same MessageDigest steps.
 */
package com.dorretia.mmbdf.service.security.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MD5摘要工具，不是非常安全的摘要方式。
 *
 * 128位长度
 *
 */
public class MD5Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MD5Utils.class);

    /**
     * MD5加密
     * @param data 待摘要内容
     * @param salt 盐
     * @return 十六进制摘要，由0-9、a-f组成
     */
    public static String md5DigestAsHex(String data, String salt) throws Exception {
        // Empty content is rejected with a checked Exception instead of returning the digest of
        // zero bytes.
        if (Utils.isEmpty(data)) {
            throw new Exception("内容为空");
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (null != salt && !"".equals(salt)) {
                // Updating with the salt first makes the result MD5 of salt followed by data. For
                // example, salt "ab" with data "cd" gives the same digest as the unsalted "abcd".
                md.update(salt.getBytes("UTF-8"));
            } else {
                // A null or empty salt only logs at info level and the digest falls back to plain
                // MD5 of the data.
                LOGGER.info("盐值为空");
            }
            byte[] digest = md.digest(data.getBytes("UTF-8"));
            // Hex.encodeHexString writes two lowercase characters per byte, so the 16-byte digest
            // becomes 32 characters.
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * MD5加密
     * @param data 待摘要内容
     * @param salt 盐
     * @return 十六进制摘要，由0-9、a-f组成
     */
    public static String md5DigestAsHex(byte[] data, String salt) throws Exception {
        if (data == null || data.length == 0) {
            throw new Exception("内容为空");
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (null != salt && !"".equals(salt)) {
                md.update(salt.getBytes("UTF-8"));
            } else {
                LOGGER.info("盐值为空");
            }
            byte[] digest = md.digest(data);
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 获取十六进制数据摘要
     *
     * @param data 待摘要内容
     * @return 十六进制摘要，由0-9、a-f组成
     */
    public static String md5DigestAsHex(String data) throws Exception {
        return md5DigestAsHex(data, null);
    }

    /**
     * MD5加密校验
     * @param data 待摘要内容
     * @param md5 32位MD5值
     * @param salt 盐
     * @return
     */
    public static boolean checkMd5DigestHex(String data, String md5 ,String salt) throws Exception {
        if (Utils.isEmpty(data) || Utils.isEmpty(md5)) {
            throw new Exception("内容为空");
        }
        String check = md5DigestAsHex(data, salt);
        // The comparison is case-sensitive, so an expected digest written in uppercase hex never
        // matches this lowercase output.
        return check.equals(md5) ;
    }

    /**
     * MD5加密校验
     * @param data 待摘要内容
     * @param md5 32位MD5值
     * @return
     */
    public static boolean checkMd5DigestHex(String data, String md5) throws Exception {
        return checkMd5DigestHex(data, md5, null);
    }

}
