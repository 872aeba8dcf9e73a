/*
 * Wraps SM4 CBC encryption with padding for callers that hold hex strings or raw bytes. Hex keys,
 * IVs and ciphertext are decoded with Util.hexToByte before SM4EnDecryption is called, and cipher
 * bytes are returned as hex through Util4Hex, except in the all-bytes encrypt. Decrypted bytes are
 * shaped by Utils.getData for the requested DataType. Empty data gives null; missing key material
 * gives null when decrypting or encrypting a String but throws when encrypting byte data.
 */
package com.dorretia.mmbdf.service.security.gm.utils;

import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.gm.crypto.SM4EnDecryption;
import com.dorretia.mmbdf.service.security.gm.crypto.Util;
import com.dorretia.mmbdf.service.security.gm.crypto.Util4Hex;
import com.dorretia.mmbdf.service.security.utils.Utils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM4Utils {

    protected static Logger logger = LoggerFactory.getLogger(SM4Utils.class);

    //生成16进制sm4秘钥
    public static String generateKey() throws Exception{
        return Util4Hex.bytesToHexString(SM4EnDecryption.generateKey());
    }

    //生成16进制的iv参数
    public static String generateIv() throws Exception{
        // The IV comes from the same generator as the key, so it has the same byte length as an
        // SM4 key.
        return Util4Hex.bytesToHexString(SM4EnDecryption.generateKey());
    }

    /**
     * Uses DataType.plain for the result, so callers needing bytes or another shape must use the
     * four-argument overload.
     */
    public static String decrypt(String srcObj, String key, String iv) throws Exception {
        return decrypt(srcObj,key,iv,DataType.plain);
    }

    // SM4解密CBC
    @SuppressWarnings("unused")
    public static <T> T decrypt(String srcObj, String key, String iv, DataType dataType) throws Exception {
        if(StringUtils.isBlank(srcObj)){
            logger.info("待解密内容为空");
            return null;
        }
        if(StringUtils.isBlank(key) || StringUtils.isBlank(iv)){
            logger.info("密钥为空");
            return null;
        }
        // The ciphertext must be hex, which matches what the hex-returning encrypt overloads
        // produce.
        byte[] rtn = SM4EnDecryption.decryptCbcPadding(Util.hexToByte(key),
                Util.hexToByte(iv), Util.hexToByte(srcObj));

        return Utils.getData(rtn, dataType);
    }


    /**
     * Takes raw bytes, so nothing is hex-decoded here and the caller supplies the key and IV bytes
     * directly.
     */
    public static <T> T decrypt(byte[] srcObj, byte[] key, byte[] iv, DataType dataType) throws Exception {
        if(srcObj == null || srcObj.length == 0){
            logger.info("待解密内容为空");
            return null;
        }
        if( key == null || key.length == 0 || iv == null || iv.length == 0){
            logger.info("密钥为空");
            return null;
        }
        byte[] rtn = SM4EnDecryption.decryptCbcPadding(key,
                iv, srcObj);

        return Utils.getData(rtn, dataType);
    }

    //SM4加密
    public static String encrypt(String data, String key, String iv) throws Exception{
        if (StringUtils.isBlank(data)) {
            logger.info("加密内容为空");
            return null;
        }
        if (StringUtils.isBlank(key) || StringUtils.isBlank(iv)) {
            logger.info("密钥为空");
            return null;
        }
        // The text is encoded as UTF-8 before encryption.
        byte[] cipherText = SM4EnDecryption.encryptCbcPadding(Util.hexToByte(key), Util.hexToByte(iv),
                data.getBytes("UTF-8"));
        return Util4Hex.bytesToHexString(cipherText);
    }

    public static String encrypt(byte[] data, String key, String iv) throws Exception{
        if (data == null || data.length == 0) {
            logger.info("加密内容为空");
            return null;
        }
        if (StringUtils.isBlank(key) || StringUtils.isBlank(iv)) {
            // Unlike the String overload, blank key material throws here instead of returning
            // null.
            throw new RuntimeException("密钥为空");
        }

        byte[] cipherText = SM4EnDecryption.encryptCbcPadding(Util.hexToByte(key), Util.hexToByte(iv),
                data);
        return Util4Hex.bytesToHexString(cipherText);
    }

    //SM4加密
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception{
        if (data == null || data.length == 0) {
            logger.info("加密内容为空");
            return null;
        }
        if (key == null || key.length == 0 || iv == null || iv.length == 0) {
            throw new RuntimeException("密钥为空");
        }
        // Returns the raw cipher bytes, not a hex string.
        return SM4EnDecryption.encryptCbcPadding(key, iv,
                data);
    }
}
