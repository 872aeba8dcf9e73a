/*
 * Keeps login-stage values (uid, RSA key pair, AES key and IV, verify code) in a cache hash for
 * the current session, and uses them to check a verify code and to encrypt or decrypt with RSA or
 * AES. There is one lazily built instance, and its constructor sets the timeout and registers both
 * cache scopes. Every getter and setter goes through getValue, setValue or deleteValue. Each of
 * these looks up the session id again on every call, so a request reads and writes only the
 * entries of the session it carries. The crypto helpers need the matching keys to have been stored
 * earlier in that same session.
 */
package com.dorretia.mmbdf.service.session.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.tools.api.ILoginTemporaryTool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于保存登录阶段临时数据的工具，默认单例
 */
public class LoginTemporaryTool implements ILoginTemporaryTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginTemporaryTool.class);

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile ILoginTemporaryTool singletonInstance;

    /**
     * 缓存登录临时数据的域
     */
    private static final String LOGIN_TEMPORARY_SCOPE = "login_temporary";

    /**
     * 缓存会话工具的域
     */
    public static final String SESSION_TOOL_SCOPE = "session_tool_scope";

    /** 会话时间 */
    private static Integer timeout = 300;

    private LoginTemporaryTool() {
        // Reads "ESAPI.loginTemporaryTool.timeout"; when it is not set, timeout keeps its default
        // of 300. Because timeout is static, this value applies to the whole class.
        Integer time = SecurityAPI.securityConfiguration().getIntProp(ILoginTemporaryTool.PREFIX + "timeout");
        if (time != null) {
            timeout = time;
        }
        // Both scopes are registered with the same timeout, once, when the singleton is first
        // built.
        SecurityAPI.cacheTool().addScope(LOGIN_TEMPORARY_SCOPE, timeout, true);
        SecurityAPI.cacheTool().addScope(SESSION_TOOL_SCOPE, timeout, true);
    }

    public static ILoginTemporaryTool getInstance() {
        if (singletonInstance == null) {
            synchronized (LoginTemporaryTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new LoginTemporaryTool();
                }
            }
        }
        return singletonInstance;
    }

    @Override
    public boolean checkVerifyCode(String code, boolean caseSensitive) {
        // An empty code fails at once and leaves the stored code in place.
        if (Utils.isEmpty(code)) {
            return false;
        }
        String verifyCode = getValue(FilterConstant.SESSION_VERIFY_CODE);
        // The stored code is deleted before the comparison, so each code can be checked only once,
        // whether it matches or not. If no code is stored, verifyCode is null and both equals
        // calls return false.
        deleteValue(FilterConstant.SESSION_VERIFY_CODE);

        return caseSensitive ? code.equals(verifyCode) : code.equalsIgnoreCase(verifyCode);
    }

    @Override
    public String decryptByRsa(String text) throws Exception {
        // Empty input returns "" without needing a key.
        if (Utils.isEmpty(text)) {
            return "";
        }
        String priKey = getValue(FilterConstant.SESSION_RSA_PRI_KEY);
        if (Utils.isEmpty(priKey)) {
            throw new RuntimeException("私钥为空");
        }
        // The private key comes first here, while the AES calls take the text first.
        return SecurityAPI.encryptTool().decryptByRsa(priKey, text);
    }

    @Override
    public String decryptByAes(String text) throws Exception {
        if (Utils.isEmpty(text)) {
            return "";
        }
        String aesKey = getAesKey();
        if (Utils.isEmpty(aesKey)) {
            throw new RuntimeException("密钥为空");
        }
        // The IV is not checked for emptiness and is passed as it is.
        String iv = getAesIv();
        return SecurityAPI.encryptTool().decryptByAes(text, aesKey, iv);
    }

    @Override
    public String encryptByAes(String text) throws Exception {
        if (Utils.isEmpty(text)) {
            return "";
        }
        String aesKey = getAesKey();
        if (Utils.isEmpty(aesKey)) {
            throw new RuntimeException("私钥为空");
        }
        String iv = getAesIv();
        return SecurityAPI.encryptTool().encryptByAes(text, aesKey, iv);
    }

    @Override
    public String getUid() {
        return getValue(FilterConstant.SESSION_UID);
    }

    @Override
    public void setUid(String uid) {
        setValue(FilterConstant.SESSION_UID, uid);
    }

    @Override
    public String getPublicKey() {
        return getValue(FilterConstant.SESSION_RSA_PUB_KEY);
    }

    @Override
    public void setPublicKey(String pubKey) {
        setValue(FilterConstant.SESSION_RSA_PUB_KEY, pubKey);
    }

    @Override
    public String getPrivateKey() {
        return getValue(FilterConstant.SESSION_RSA_PRI_KEY);
    }

    @Override
    public void setPrivateKey(String priKey) {
        setValue(FilterConstant.SESSION_RSA_PRI_KEY, priKey);
    }

    @Override
    public String getAesKey() {
        return getValue(FilterConstant.SESSION_DATA_ENCRYPT_KEY);
    }

    @Override
    public void setAesKey(String key) {
        setValue(FilterConstant.SESSION_DATA_ENCRYPT_KEY, key);
    }

    @Override
    public String getAesIv() {
        return getValue(FilterConstant.SESSION_DATA_ENCRYPT_IV);
    }

    @Override
    public void setAesIv(String iv) {
        setValue(FilterConstant.SESSION_DATA_ENCRYPT_IV, iv);
    }

    @Override
    public <T> T getValue(String key) {
        // The session id is taken from the current request on each call.
        String sessionId = SecurityAPI.sessionTool().getSessionId();
        // 没有会话的请求（如首次请求info）没有临时数据
        if (Utils.isEmpty(sessionId)) {
            return null;
        }
        // Values are kept per scope, then per session id, then per field key; the generic T is
        // only cast at the caller.
        return SecurityAPI.cacheTool().getHashValue(LOGIN_TEMPORARY_SCOPE, sessionId, key);
    }

    @Override
    public void setValue(String key, Object value) {
        // The target session is whichever one the current request carries when this runs.
        SecurityAPI.cacheTool().setHashValue(LOGIN_TEMPORARY_SCOPE, SecurityAPI.sessionTool().getSessionId(), key, value);
    }

    @Override
    public void deleteValue(String key) {
        SecurityAPI.cacheTool().deleteHashValue(LOGIN_TEMPORARY_SCOPE, SecurityAPI.sessionTool().getSessionId(), key);
    }
}
