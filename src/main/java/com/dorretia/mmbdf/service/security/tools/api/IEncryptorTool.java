package com.dorretia.mmbdf.service.security.tools.api;

import java.util.Map;

/**
 * 加解密、摘要工具API
 *
 */
public interface IEncryptorTool {

    /**
     * RSA 密钥生成时的配置变量
     */
    String RSA_KEY_SIZE = "ESAPI.params.rsaKeySize";
    /**
     * RSA 生成后的私钥 Map Key
     */
    String PRIVATE_KEY = "privateKey";
    /**
     * RSA 生成后的公钥 Map Key
     */
    String PUBLIC_KEY = "publicKey";

    /**
     * AES生成密钥
     * 结果： 大写的16进制密钥
     *
     * @return
     */
    String generateAesKey() throws Exception;

    /**
     * AES生成向量
     * 结果： 大写的16进制向量
     *
     * @return
     */
    String generateAesIv() throws Exception;

    /**
     * 生成RSA密钥
     * 1. 私钥使用PKCS#8编码
     * 2. 公钥使用X.509编码
     * 3. Map中Key为privateKey和publicKey，值都为Base64编码
     *
     * @return
     * @throws Exception
     */
    Map<String, String> generateRsaKeyPair() throws Exception;


    /**
     * AES方式加密.
     * 密钥及向量从{@link SecurityConfiguration}中获取
     *
     * @param content
     * @return 十六进制密文, 出现异常时返回空
     */
    public String encryptByAes(String content) throws Exception;


    /**
     * AES方式解密。
     * 密钥及向量从{@link SecurityConfiguration}中获取
     *
     * @param encryptedStr Base64编码的二进制
     */
    public String decryptByAes(String encryptedStr) throws Exception;

    /**
     * RSA方式加密.
     * 密钥及向量从{@link SecurityConfiguration}中获取
     *
     * @param content
     * @return 十六进制密文, 出现异常时返回空
     */
    public String encryptByRsa(String content) throws Exception;

    /**
     * RSA方式解密。
     * 密钥及向量从{@link SecurityConfiguration}中获取
     *
     * @param encryptedStr Base64编码的二进制
     */
    public String decryptByRsa(String encryptedStr) throws Exception;


    /**
     * AES方式加密. AES加密不需向量，传入此参数任意值均可
     *
     * @param content 待加密字符串
     * @param key     密文形式的密钥，可通过{@link IEncryptorTool#generateAesKey()}获得
     * @param iv      密文形式的向量，可通过{@link IEncryptorTool#generateAesIv()}获得
     * @return 十六进制密文, 出现异常时返回空
     */
    String encryptByAes(String content, String key, String iv) throws Exception;

    /**
     * AES方式加密. AES加密不需向量，传入此参数任意值均可
     *
     * @param content 待加密字符串
     * @param key     密文形式的密钥，可通过{@link IEncryptorTool#generateAesKey()}获得
     * @param iv      密文形式的向量，可通过{@link IEncryptorTool#generateAesIv()}获得
     * @return 十六进制密文, 出现异常时返回空
     */
    String encryptByAes(byte[] content, String key, String iv) throws Exception;

    /**
     * AES方式解密 AES加密不需向量，传入此参数任意值均可
     *
     * @param encryptedStr 十六进制密文
     * @param key          密文形式的密钥，可通过{@link IEncryptorTool#generateAesKey()}获得
     * @param iv           密文形式的向量，可通过{@link IEncryptorTool#generateAesIv()}获得
     * @return 解密后的字符串, 出现异常时返回空
     */
    String decryptByAes(String encryptedStr, String key, String iv) throws Exception;


    /**
     * Rsa方式加密。
     *
     * @param content 待加密字符串
     * @param key     Base64格式公钥
     * @return 十六进制密文, 出现异常时返回空
     */
    String encryptByRsa(String content, String key) throws Exception;

    /**
     * Rsa方式解密。
     *
     * @param encryptedStr 十六进制密文
     * @param key          Base64格式私钥
     * @return 解密后的字符串, 出现异常时返回空
     */
    String decryptByRsa(String encryptedStr, String key) throws Exception;


    /**
     * 验证摘要是否正确
     *
     * @param data   待验证数据
     * @param digest 十六进制摘要
     * @return
     */
    boolean checkDegist(String data, String digest) throws Exception;

    /**
     * 生成摘要
     *
     * @param data 待产生摘要数据
     * @return 十六进制摘要, 如果出现异常则返回null
     */
    String degist(String data) throws Exception;

    /**
     * 生成摘要
     *
     * @param data 待产生摘要数据
     * @return 十六进制摘要, 如果出现异常则返回null
     */
    String degist(byte[] data, String salt) throws Exception;

}
