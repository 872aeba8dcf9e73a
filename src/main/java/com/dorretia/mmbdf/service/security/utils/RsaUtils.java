/*
 * Generates RSA key pairs, turns Base64 key strings back into key objects, and runs RSA encryption
 * and decryption with either key. generateRsaKey builds a pair through generateRsaKeyPair and
 * returns both keys Base64-encoded under the IEncryptorTool map keys. loadPublicKeyByStr and
 * loadPrivateKeyByStr reverse that encoding, and their keys feed the encrypt and decrypt methods.
 * The String, Base64 and hex overloads only turn their input into bytes and delegate to the
 * byte-array method for the same key type. Each result passes through Utils.getData with the
 * requested DataType.
 */
package com.dorretia.mmbdf.service.security.utils;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NO LOCK
 *
 */
public class RsaUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(RsaUtils.class);

    /**
     * Charset used by the String encrypt overloads to turn plain text into bytes before
     * encryption.
     */
    private static final String CHARACT = "UTF-8";

    /**
     * The same algorithm name drives KeyPairGenerator and both KeyFactory loaders, so generated
     * and loaded keys belong to one key family.
     */
    private static final String KEY_TYPE = "RSA";

    /**
     * The transformation names only the algorithm, so mode and padding are the provider's
     * defaults; the encrypting and decrypting sides must agree on them.
     */
    private static final String MODE = "RSA";


    /**
     * 生成RSA密钥
     * 1. 私钥使用PKCS#8编码
     * 2. 公钥使用X.509编码
     * 3. Map中Key为privateKey和publicKey，值都为Base64编码
     * [加密解密规则]
     * 公钥加密, 私钥解密;私钥加密，公钥解密
     * @throws Exception
     */
    public static Map<String, String> generateRsaKey() throws Exception {
        KeyPair keyPair = generateRsaKeyPair();
        Map<String, String> map = new HashMap<>(Constant.MAP_INITIAL_SIZE);
        // For JDK RSA keys, getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for
        // the public key. After Base64 decoding, these are the formats that loadPrivateKeyByStr
        // and loadPublicKeyByStr parse.
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        map.put(IEncryptorTool.PRIVATE_KEY, Base64.getEncoder().encodeToString(rsaPrivateKey.getEncoded()));
        map.put(IEncryptorTool.PUBLIC_KEY, Base64.getEncoder().encodeToString(rsaPublicKey.getEncoded()));
        return map;


    }

    /**
     * RSA密钥生成
     *
     * @return
     */
    public static KeyPair generateRsaKeyPair() throws Exception {
        KeyPairGenerator keyPairGen = null;
        keyPairGen = KeyPairGenerator.getInstance(KEY_TYPE);
        // 密钥大小
        int keySize = 2048;
        try {
            // A lookup that throws, a missing value (parseInt rejects null) or a non-numeric value
            // all land in the catch, so a bad setting falls back to 2048 instead of stopping key
            // generation.
            keySize = Integer.parseInt(SecurityAPI.securityConfiguration().getStringProp(IEncryptorTool.RSA_KEY_SIZE));
        } catch (Exception e) {
            LOGGER.warn("没有配置：{}，使用默认值：2048", IEncryptorTool.RSA_KEY_SIZE);
            keySize = 2048;
        }
        // A value that parses but that the provider does not accept, such as a very small size,
        // makes initialize throw, and that exception does reach the caller.
        keyPairGen.initialize(keySize, new SecureRandom());
        KeyPair keyPair = keyPairGen.generateKeyPair();
        return keyPair;
    }

    /**
     * 通过字符串加载公钥
     *
     * @param publicKeyStr Base64编码
     * @return
     */
    public static RSAPublicKey loadPublicKeyByStr(String publicKeyStr) throws Exception {
        // Expects standard Base64 of X.509-encoded key bytes, as generateRsaKey produces;
        // malformed Base64 makes the decoder throw IllegalArgumentException.
        byte[] buffer = Base64.getDecoder().decode(publicKeyStr);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_TYPE);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    /**
     * 通过字符串加载私钥
     *
     * @param privateKeyStr Base64编码
     * @return
     */
    public static RSAPrivateKey loadPrivateKeyByStr(String privateKeyStr) throws Exception {
        // Expects standard Base64 of PKCS#8-encoded key bytes, which is the privateKey value from
        // generateRsaKey.
        byte[] buffer = Base64.getDecoder().decode(privateKeyStr);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_TYPE);
        return (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
    }


    /**
     * 公钥加密
     *
     * @param publicKey
     * @param plainTextData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T encrypt(RSAPublicKey publicKey, byte[] plainTextData, DataType resultType) throws Exception {
        // A null key is rejected here with a checked Exception and a readable message instead of
        // failing inside Cipher.init.
        if (publicKey == null) {
            throw new Exception("加密公钥为空, 请设置");
        }
        Cipher cipher = null;
        cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // A single doFinal call means the whole plaintext must fit in one RSA block, which the key
        // size limits; longer input makes the cipher throw rather than being split.
        byte[] result = cipher.doFinal(plainTextData);
        return Utils.getData(result, resultType);
    }

    /**
     * 私钥加密
     *
     * @param privateKey
     * @param plainTextData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T encrypt(RSAPrivateKey privateKey, byte[] plainTextData, DataType resultType) throws Exception {
        if (privateKey == null) {
            throw new Exception("加密私钥为空, 请设置");
        }
        Cipher cipher = null;
        cipher = Cipher.getInstance(MODE);
        // Data encrypted with the private key is meant to be read back with the public-key decrypt
        // overload.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] result = cipher.doFinal(plainTextData);
        return Utils.getData(result, resultType);
    }


    /**
     * 私钥解密
     *
     * @param privateKey
     * @param cipherData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decrypt(RSAPrivateKey privateKey, byte[] cipherData, DataType resultType) throws Exception {
        if (privateKey == null) {
            throw new Exception("解密私钥为空, 请设置");
        }
        final Cipher cipher;
        cipher = Cipher.getInstance(MODE);
        // Reverses the public-key encrypt overload; ciphertext from a different key pair fails in
        // doFinal rather than returning wrong text.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] output = cipher.doFinal(cipherData);
        return Utils.getData(output, resultType);
    }

    /**
     * 公钥解密
     *
     * @param publicKey
     * @param cipherData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decrypt(RSAPublicKey publicKey, byte[] cipherData, DataType resultType) throws Exception {
        if (publicKey == null) {
            throw new Exception("解密公钥为空, 请设置");
        }
        Cipher cipher = null;
        cipher = Cipher.getInstance(MODE);
        // Reverses the private-key encrypt overload, so the public key can recover data the
        // private key encrypted.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] output = cipher.doFinal(cipherData);
        return Utils.getData(output, resultType);
    }

    /**
     * 公钥加密
     *
     * @param publicKey
     * @param plainTextData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T encrypt(RSAPublicKey publicKey, String plainTextData, DataType resultType) throws Exception {
        // The text is encoded as UTF-8 first, so the block-size limit counts encoded bytes: each
        // Chinese character costs three bytes.
        return encrypt(publicKey, plainTextData.getBytes(CHARACT), resultType);
    }

    /**
     * 私钥加密
     *
     * @param privateKey
     * @param plainTextData
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T encrypt(RSAPrivateKey privateKey, String plainTextData, DataType resultType) throws Exception {
        return encrypt(privateKey, plainTextData.getBytes(CHARACT), resultType);
    }

    /**
     * 私钥解密
     *
     * @param privateKey
     * @param cipherData Base64编码的二进制
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decryptFromBase64(RSAPrivateKey privateKey, String cipherData, DataType resultType) throws Exception {
        // Decodes standard Base64, not URL-safe Base64, before delegating; text that is not valid
        // Base64 makes the decoder throw before any decryption.
        return decrypt(privateKey, Base64.getDecoder().decode(cipherData), resultType);
    }

    /**
     * 公钥解密
     *
     * @param publicKey
     * @param cipherData Base64编码的二进制
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decryptFromBase64(RSAPublicKey publicKey, String cipherData, DataType resultType) throws Exception {
        return decrypt(publicKey, Base64.getDecoder().decode(cipherData), resultType);
    }

    /**
     * 私钥解密
     *
     * @param privateKey
     * @param cipherData 十六进制密文
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decryptFromHex(RSAPrivateKey privateKey, String cipherData, DataType resultType) throws Exception {
        // Hex.decodeHex accepts upper- or lowercase digits but rejects odd-length or non-hex input
        // with DecoderException, which reaches the caller through the throws clause.
        return decrypt(privateKey, Hex.decodeHex(cipherData), resultType);
    }

    /**
     * 公钥解密
     *
     * @param publicKey
     * @param cipherData 十六进制密文
     * @param resultType
     * @return
     * @throws Exception
     */
    public static <T> T decryptFromHex(RSAPublicKey publicKey, String cipherData, DataType resultType) throws Exception {
        return decrypt(publicKey, Hex.decodeHex(cipherData), resultType);
    }
}
