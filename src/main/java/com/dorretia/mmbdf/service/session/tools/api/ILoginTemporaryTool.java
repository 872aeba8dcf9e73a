package com.dorretia.mmbdf.service.session.tools.api;

/**
 * 用于保存登录阶段临时数据的工具
 */
public interface ILoginTemporaryTool {
    /**
     * Prefix for this tool's config keys. LoginTemporaryTool reads PREFIX + "timeout" (default 300
     * when unset) for how long login temporary values are cached. ENABLE_VERIFY_CODE names the
     * verify code switch. Values are kept per current session id, so every getter and setter here
     * depends on the session id at the time of the call.
     */
    String PREFIX = "ESAPI.loginTemporaryTool.";
    /** 验证码开关 */
    String ENABLE_VERIFY_CODE = PREFIX + "enableVerifyCode";

    /**
     * 校验后验证码即被删除，需要重新获取刷新
     *
     * @param code
     *            String 验证码
     * @param caseSensitive
     *            boolean true 大小写敏感
     * @return true 校验成功
     */
    boolean checkVerifyCode(String code, boolean caseSensitive);

    /**
     * 用私钥解密
     *
     * @param text
     *            String
     * @return
     * @throws Exception
     */
    String decryptByRsa(String text) throws Exception;

    /**
     * 从临时信息层获取私钥
     *
     * @return
     */
    String getPrivateKey();

    /**
     * 设置私钥到临时信息层
     *
     * @param priKey
     */
    void setPrivateKey(String priKey);

    /**
     * 从临时信息层获取公钥
     *
     * @return
     */
    String getPublicKey();

    /**
     * 设置公钥到临时信息层
     *
     * @param pubKey
     */
    void setPublicKey(String pubKey);

    /**
     * 从临时信息层获取sessionUUid
     *
     * @return
     */
    String getUid();

    /**
     * 设置sessionUUid到临时信息层
     *
     * @param uid
     */
    void setUid(String uid);

    /**
     * 从临时信息层获取aes秘钥
     *
     * @return
     */
    String getAesKey();

    /**
     * 设置aes秘钥
     *
     * @param key
     */
    void setAesKey(String key);

    /**
     * 设置aesIv到临时信息层
     *
     * @param iv
     */
    void setAesIv(String iv);

    /**
     * 从临时信息层获取aesIv
     *
     * @return
     */
    String getAesIv();

    /**
     * 用aes秘钥解密
     *
     * @param text
     * @return
     * @throws Exception
     */
    String decryptByAes(String text) throws Exception;

    /**
     * 用aes秘钥加密
     *
     * @param text
     * @return
     * @throws Exception
     */
    String encryptByAes(String text) throws Exception;

    /**
     * 获取存储的数据
     *
     * @param key
     * @return
     */
    <T> T getValue(String key);

    /**
     * 设置存储的数据
     *
     * @param key
     * @param value
     */
    void setValue(String key, Object value);

    /**
     * 删除存储的数据
     *
     * @param key
     */
    void deleteValue(String key);
}
