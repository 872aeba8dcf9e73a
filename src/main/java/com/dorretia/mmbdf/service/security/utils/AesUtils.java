package com.dorretia.mmbdf.service.security.utils;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NOT LOCK
 *
 */
public class AesUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AesUtils.class);

    // 秘钥算法
    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";

    private static final String CHARACT = "UTF-8";

    // 密钥长度 32 byte
    private static final int KEYLENGTH = 32;
    // 向量长度
    // CBC模式 向量长度控制在 16 byte. 若IV短于该长度, 会用空格补齐
    private static final int IVLENGTH = 16;

    /**
     * 创建密钥
     *
     * @param key
     * @return
     */
    private static SecretKeySpec createKey(String key) {
        byte[] data = null;
        // 获取前KEYLENGTH位子节
        StringBuffer sb = new StringBuffer();
        sb.append(key);
        //不够KEYLENGTH位从空格开始补充
        String s = null;
        while (sb.length() < KEYLENGTH) {
            sb.append(" ");
        }
        s = sb.substring(0, KEYLENGTH);
        try {
            data = s.getBytes(CHARACT);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("不支持编码：{}", CHARACT);
            throw new RuntimeException(e.getMessage());
        }
        return new SecretKeySpec(data, "AES");
    }


    /**
     * 创建向量
     *
     * @param iv 密文
     * @return
     */
    private static IvParameterSpec createIv(String iv) {
        byte[] data = null;
        if (iv == null) {
            iv = "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(iv);
        String s = null;
        while (sb.length() < IVLENGTH) {
            sb.append(" ");
        }
        s = sb.substring(0, IVLENGTH);
        try {
            data = s.getBytes(CHARACT);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("不支持编码：{}", CHARACT);
            throw new RuntimeException(e.getMessage());
        }
        return new IvParameterSpec(data);
    }

    /**
     * 生成密钥
     *
     * @return 密钥明文(大写的16进制)
     */
    public static String generateAesKey() {
        // AES 密钥规定为32位字符
        return SecurityAPI.randomizer().getRandomString(32, FilterConstant.CHAR_HEX);
    }

    /**
     * 生成向量
     *
     * @return 向量明文(大写的16进制)
     */
    public static String generateAesIv() {
        // 生成32位字符, 使用时截取前IVLENGTH位
        return SecurityAPI.randomizer().getRandomString(32, FilterConstant.CHAR_HEX);
    }

    /**
     * AES方式加密
     *
     * @param content    明文
     * @param key        密文形式的密钥，可通过{@link AesUtils#generateAesKey()} 获得
     * @param iv         密文形式的向量，可通过{@link AesUtils#generateAesIv()} 获得
     * @param resultType 返回值类型
     * @return 密文对应的返回值类型
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static <T> T encrypt(byte[] content, String key, String iv, DataType resultType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        if (content == null || content.length == 0) {
            return null;
        }

        T rtn = null;
        SecretKeySpec keySpec = createKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, createIv(iv));

        byte[] result = cipher.doFinal(content);
        rtn = Utils.getData(result, resultType);
        return rtn;
    }

    /**
     * AES方式解密
     *
     * @param content    密文
     * @param key        密文形式的密钥，可通过{@link AesUtils#generateAesKey()} 获得
     * @param iv         密文形式的向量，可通过{@link AesUtils#generateAesIv()} 获得
     * @param resultType 返回值类型
     * @return 密文对应的返回值类型
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static <T> T decrypt(byte[] content, String key, String iv, DataType resultType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        if (content == null || content.length == 0) {
            return null;
        }

        T rtn = null;
        SecretKeySpec keySpec = createKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, createIv(iv));

        byte[] result = cipher.doFinal(content);
        rtn = Utils.getData(result, resultType);
        return rtn;
    }

    /**
     * AES方式加密
     *
     * @param content    明文
     * @param key        密文形式的密钥，可通过{@link AesUtils#generateAesKey()} 获得
     * @param iv         密文形式的向量，可通过{@link AesUtils#generateAesIv()} 获得
     * @param resultType 返回值类型
     * @return 密文对应的返回值类型
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static <T> T encrypt(String content, String key, String iv, DataType resultType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        if (Utils.isEmpty(content)) {
            return null;
        }
        return encrypt(content.getBytes(CHARACT), key, iv, resultType);
    }

    /**
     * AES方式解密
     *
     * @param content    密文
     * @param key        密文形式的密钥，可通过{@link AesUtils#generateAesKey()} 获得
     * @param iv         密文形式的向量，可通过{@link AesUtils#generateAesIv()} 获得
     * @param resultType 返回值类型
     * @return 密文对应的返回值类型
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static <T> T decryptFromBase64(String content, String key, String iv, DataType resultType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        if (Utils.isEmpty(content)) {
            return null;
        }
        return decrypt(Base64.getDecoder().decode(content), key, iv, resultType);
    }

    /**
     * AES方式解密
     *
     * @param content    密文
     * @param key        密文形式的密钥，可通过{@link AesUtils#generateAesKey()} 获得
     * @param iv         密文形式的向量，可通过{@link AesUtils#generateAesIv()} 获得
     * @param resultType 返回值类型
     * @return 密文对应的返回值类型
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws DecoderException
     */
    public static <T> T decryptFromHex(String content, String key, String iv, DataType resultType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException, DecoderException {
        if (Utils.isEmpty(content)) {
            return null;
        }
        return decrypt(Hex.decodeHex(content), key, iv, resultType);
    }
}
