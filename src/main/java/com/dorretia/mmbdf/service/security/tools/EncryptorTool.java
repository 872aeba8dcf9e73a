/*
 * Front over the AES, RSA and MD5 helpers. The one-argument AES and RSA methods take their key
 * material from the session tool and throw when the AES key, public key or private key is empty.
 * The overloads with key arguments pass the caller's keys straight through. Encryption returns
 * Base64 text, while decryption expects Base64 input and returns plain text. One instance is built
 * lazily behind a private constructor.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.utils.AesUtils;
import com.dorretia.mmbdf.service.security.utils.MD5Utils;
import com.dorretia.mmbdf.service.security.utils.RsaUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密工具
 */
public class EncryptorTool implements IEncryptorTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptorTool.class);

    /**
     * Volatile so the instance created inside the synchronized block is seen fully built by
     * threads that read it without the lock.
     */
    private static volatile IEncryptorTool singletonInstance;

    private EncryptorTool() {
    }

    /**
     * 获取单例
     *
     * @return 参见 {@link IEncryptorTool}
     */
    public static IEncryptorTool getInstance() {
        if (singletonInstance == null) {
            synchronized (EncryptorTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new EncryptorTool();
                }
            }
        }
        return singletonInstance;
    }

    @Override
    public String encryptByAes(String data) throws Exception {
        String key = SecurityAPI.sessionTool().getAesKey();
        if (Utils.isEmpty(key)) {
            throw new RuntimeException("密钥为空");
        }
        // Only the key is checked; the IV is passed on exactly as the session tool returns it.
        String iv = SecurityAPI.sessionTool().getAesIv();

        return AesUtils.encrypt(data, key, iv, DataType.base64);
    }

    @Override
    public String decryptByAes(String data) throws Exception {
        String key = SecurityAPI.sessionTool().getAesKey();
        if (Utils.isEmpty(key)) {
            throw new RuntimeException("密钥为空");
        }
        String iv = SecurityAPI.sessionTool().getAesIv();

        return AesUtils.decryptFromBase64(data, key, iv, DataType.plain);
    }

    @Override
    public String encryptByRsa(String data) throws Exception {
        String pubKey = SecurityAPI.sessionTool().getPublicKey();
        if (Utils.isEmpty(pubKey)) {
            throw new RuntimeException("公钥为空");
        }
        return RsaUtils.encrypt(RsaUtils.loadPublicKeyByStr(pubKey), data, DataType.base64);
    }

    @Override
    public String decryptByRsa(String data) throws Exception {
        String priKey = SecurityAPI.sessionTool().getPrivateKey();
        if (Utils.isEmpty(priKey)) {
            throw new RuntimeException("私钥为空");
        }
        // The input must be Base64; the session's private key is parsed from its string form on
        // every call.
        return RsaUtils.decryptFromBase64(RsaUtils.loadPrivateKeyByStr(priKey), data, DataType.plain);
    }

    @Override
    public String encryptByAes(String data, String key, String iv) throws Exception {
        // These overloads skip the session and use the caller's key and IV, with the same Base64
        // output and input as the session versions.
        return AesUtils.encrypt(data, key, iv, DataType.base64);
    }

    @Override
    public String decryptByAes(String data, String key, String iv) throws Exception {
        return AesUtils.decryptFromBase64(data, key, iv, DataType.plain);
    }

    @Override
    public String encryptByRsa(String pubKey, String data) throws Exception {
        return RsaUtils.encrypt(RsaUtils.loadPublicKeyByStr(pubKey), data, DataType.base64);
    }

    @Override
    public String decryptByRsa(String priKey, String data) throws Exception {
        return RsaUtils.decryptFromBase64(RsaUtils.loadPrivateKeyByStr(priKey), data, DataType.plain);
    }

    @Override
    public String degist(String data) throws Exception {

        // Returns the hex text of the MD5 digest; the two-argument overload also passes a salt to
        // MD5Utils.
        return MD5Utils.md5DigestAsHex(data);
    }

    @Override
    public String degist(byte[] data, String salt) throws Exception {

        return MD5Utils.md5DigestAsHex(data, salt);
    }

    @Override
    public boolean checkDegist(String data, String md5) throws Exception {
        // MD5Utils does the comparison between the digest of data and the given hex string.
        return MD5Utils.checkMd5DigestHex(data, md5);
    }

    @Override
    public String generateAesKey() throws Exception {

        return AesUtils.generateAesKey();
    }

    @Override
    public String generateAesIv() throws Exception {

        return AesUtils.generateAesIv();
    }

    @Override
    public Map<String, String> generateRsaKeyPair() throws Exception {

        // Returns the RSA key pair as a map whose entry names are defined by RsaUtils.
        return RsaUtils.generateRsaKey();
    }

    @Override
    public String encryptByAes(byte[] data, String key, String iv) throws Exception {
        // Byte-array form of the explicit-key AES encryption, for binary input; the output is
        // still Base64.
        return AesUtils.encrypt(data, key, iv, DataType.base64);
    }

}
