/*
 * Keeps the current request's SessionInfoEntity in a thread-local and stores each session
 * attribute in the cache tool as a hash keyed by the entity's scope and session id. A request
 * first calls initSession(req), which looks the entity up by id in session_tool_scope or falls
 * back to a confirmed session-user entity. The attribute getters and setters then go through that
 * entity; with none set they return null or do nothing, and clearSession drops it. The handshake
 * moves an entity from Info (the subclass's createInfo) to Pinfo (createPinfo, which adds the uid,
 * AES key and IV). On confirm, its hash is copied from the login-temporary scope to the
 * session-user scope under a new id.
 */
package com.dorretia.mmbdf.service.session.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.constant.SessionStage;
import com.dorretia.mmbdf.service.security.constant.SessionType;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.entity.InfoEntity;
import com.dorretia.mmbdf.service.session.entity.SessionInfoEntity;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;
import com.dorretia.mmbdf.service.session.tools.api.ILoginTemporaryTool;
import com.dorretia.mmbdf.service.session.tools.api.ISessionTool;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话工具
 * 一次会话（session）的完整流程为
 * 1、请求info，获取公钥及会话id
 * 2、请求pinfo，获取uid，key和iv
 * 3、请求业务请求，传送系列类似于sessionId、uid、key和iv等参数，后台服务对这些信息进行校验
 */
public abstract class BaseSessionTool implements ISessionTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseSessionTool.class);

    // 会话时长
    protected static final String SESSION_TIME = "ESAPI.sessionTool.sessionTime";
    protected static final String RENEW_FLAG = "ESAPI.sessionTool.renewFlag";

    // 会话工具域
    protected static final String SESSION_TOOL_SCOPE = "session_tool_scope";

    // 保存会话信息
    protected static final ThreadLocal<SessionInfoEntity> THREALLOCAL = new ThreadLocal<>();
    
    // 会话时长（秒）
    private Integer sessionTime = 3600;

    // 是否自动刷新
    protected boolean renewFlag = true;

    // 是否生成验证码
    protected boolean enableVerifyCode = true;

    
    /**
     * 读取配置并注册会话用户缓存域
     */
    public BaseSessionTool() {
    	SecurityAPI.loginTemporaryTool();
        // There is no fallback here: if getIntProp throws, construction fails, whereas the two
        // flags below fall back to true.
        sessionTime = SecurityAPI.securityConfiguration().getIntProp(SESSION_TIME);
        try {
            renewFlag = SecurityAPI.securityConfiguration().getBooleanProp(RENEW_FLAG);
        } catch (Exception e) {
            renewFlag = true;
        }

        LOGGER.info("token, 是否读后自动刷新：{}", renewFlag);

        try {
            enableVerifyCode = SecurityAPI.securityConfiguration().getBooleanProp(ILoginTemporaryTool.ENABLE_VERIFY_CODE);
        } catch (Exception e) {
            enableVerifyCode = true;
        }

        LOGGER.info("是否生成验证码：{}", enableVerifyCode);

        SecurityAPI.cacheTool().addScope(Constant.SCOPE_SESSION_USER, sessionTime, renewFlag);
    }

    /**
     * 创建info信息
     */
    @Override
    public abstract InfoEntity createInfo(HttpServletRequest req) throws Exception;

    /**
     * 创建pInfo信息
     */
    @Override
    public InfoEntity createPinfo() throws Exception {
        // Precondition: the thread already holds an entity set by initSession. The stage becomes
        // Pinfo and the entity is re-saved to session_tool_scope before the keys are generated, so
        // the setters below write under this entity's scope and id.
        SessionInfoEntity se = THREALLOCAL.get();
        se.setSessionStage(SessionStage.Pinfo);
        initSession(se);

        // 生成uid
        String uid = SecurityAPI.randomizer().getRandomString(32, FilterConstant.CHAR_HEX);
        // 生成key
        String key = SecurityAPI.encryptTool().generateAesKey();
        // 生成iv
        String iv = SecurityAPI.encryptTool().generateAesIv();

        // 保存uid、key和iv等
        setUid(uid);
        setAesKey(key);
        setAesIv(iv);

        InfoEntity ie = new InfoEntity();
        ie.setUid(uid);
        ie.setAesKey(key);
        ie.setIv(iv);

        return ie;
    }

    /**
     * 刷新info
     */
    @Override
    public InfoEntity refreshInfo() throws Exception {
        // Unlike createPinfo, this neither changes the stage nor re-saves the entity. It
        // regenerates the RSA pair plus uid, key and IV under the current scope and id, and
        // returns everything except the private key.
        Map<String, String> map = SecurityAPI.encryptTool().generateRsaKeyPair();
        String privateKey = map.get(IEncryptorTool.PRIVATE_KEY);
        String pubkey = map.get(IEncryptorTool.PUBLIC_KEY);

        String uid = SecurityAPI.randomizer().getRandomString(32, FilterConstant.CHAR_HEX);
        String key = SecurityAPI.encryptTool().generateAesKey();
        String iv = SecurityAPI.encryptTool().generateAesIv();

        setPrivateKey(privateKey);
        setPublicKey(pubkey);
        setUid(uid);
        setAesKey(key);
        setAesIv(iv);

        InfoEntity ie = new InfoEntity();
        ie.setPublicKey(pubkey);
        ie.setSessionType(getSessionType());
        ie.setAesKey(key);
        ie.setIv(iv);
        ie.setUid(uid);

        return ie;
    }

    /**
     * 获取存储的会话类型
     */
    @Override
    public abstract SessionType getSessionType() ;

    /**
     * 获取session id
     */
    public abstract String getSessionId(HttpServletRequest req);

    /**
     * 根据请求初始化会话
     */
    @Override
    public void initSession(HttpServletRequest req) {
        String sessionId = getSessionId(req);

        // With no id, nothing is stored in the thread-local here, so later attribute calls return
        // null or do nothing unless an entity was already set.
        if (Utils.isEmpty(sessionId)) {
            LOGGER.info("session标志为空");
            return;
        }

        // 当前会话信息
        SessionInfoEntity se = SecurityAPI.cacheTool().getValue(SESSION_TOOL_SCOPE, sessionId);
        // An id missing from session_tool_scope is treated as a confirmed user session. This
        // matches what confirm leaves behind: it deletes the old session_tool_scope entry and
        // switches to an id that was never stored there.
        if (se == null) {
            se = SessionInfoEntity.newInstance(sessionId, SessionStage.Confirm, Constant.SCOPE_SESSION_USER);
        }

        THREALLOCAL.set(se);
    }

    /**
     * 初始化会话
     */
    public void initSession(SessionInfoEntity se) {
        // Writes the entity to session_tool_scope so that initSession(req) on later requests finds
        // it by id, then makes it current for this thread.
        SecurityAPI.cacheTool().setValue(SESSION_TOOL_SCOPE, se.getSessionId(), se);
        THREALLOCAL.set(se);
    }

    /**
     * 清除会话
     */
    @Override
    public void clearSession() {
        THREALLOCAL.remove();
    }

    /**
     * 获取会话的某个属性
     */
    @Override
    public <T> T getValue(String key) {
        SessionInfoEntity se = THREALLOCAL.get();

        if (se == null) {
            return null;
        }

        // The scope selects the cache area, the session id selects the hash, and key selects the
        // field. For example, a login-temporary session's uid is field SESSION_UID of hash <id> in
        // the login-temporary scope.
        return SecurityAPI.cacheTool().getHashValue(se.getSessionScope(), se.getSessionId(), key);
    }

    /**
     * 设置会话的某个属性
     */
    @Override
    public void setValue(String key, Object value) {
        SessionInfoEntity se = THREALLOCAL.get();

        if (se == null) {
            return;
        }

        SecurityAPI.cacheTool().setHashValue(se.getSessionScope(), se.getSessionId(), key, value);
    }

    /**
     * 删除会话的某个属性
     */
    @Override
    public void deleteValue(String key) {
        SessionInfoEntity se = THREALLOCAL.get();

        if (se == null) {
            return;
        }

        SecurityAPI.cacheTool().deleteHashValue(se.getSessionScope(), se.getSessionId(), key);
    }

    /**
     * session id
     */
    @Override
    public String getSessionId() {
        SessionInfoEntity se = THREALLOCAL.get();
        if (se == null) {
            return null;
        }

        return se.getSessionId();
    }

    /**
     * 获取会话阶段
     */
    @Override
    public SessionStage getSessionStage() {
        SessionInfoEntity se = THREALLOCAL.get();
        if (se == null) {
            return null;
        }

        return se.getSessionStage();
    }

    /**
     * 获取用户信息
     */
    @Override
    public SessionUserEntity getSessionUserEntity() {
        return getValue(FilterConstant.USER_ENTITY);
    }

    /**
     * 设置用户信息
     */
    @Override
    public void setSessionUserEntity(SessionUserEntity userEntity) {
        setValue(FilterConstant.USER_ENTITY, userEntity);

        SecurityAPI.userEntityTool().setSessionUser();
    }

    /**
     * 校验uuid，防重放，未重放返回true并记录，重放则返回false；检查与记录在同一把锁内，同一nonce并发时只有一个通过
     */
    @Override
    public synchronized boolean checkUuid(String key) {
        SessionInfoEntity se = THREALLOCAL.get();
        if (se == null) {
            return false;
        }

        // The nonce key joins session id and value: session abc with nonce 42 gives abc-42, so the
        // same nonce is accepted once per session.
        boolean f = !SecurityAPI.cacheTool().hasKey(Constant.SCOPE_SESSION_NOUNCE, se.getSessionId() + "-" + key);
        if (f) {
            SecurityAPI.cacheTool().setValue(Constant.SCOPE_SESSION_NOUNCE, se.getSessionId() + "-" + key, key);
        }

        return f;
    }

    /**
     * 确认绑定后续处理
     */
    protected void confirmHandler(String oldScope, String oldToken, String newScope, String newToken) {
        SecurityAPI.cacheTool().copyHash(oldScope, oldToken, newScope, newToken);
    }

    @Override
    public void confirm(String sessionId) {
        if (Utils.isEmpty(sessionId)) {
            throw new RuntimeException("绑定的会话标志为空");
        }

        SessionInfoEntity se = THREALLOCAL.get();

        if (se == null) {
            throw new RuntimeException("没有会话信息");
        }

        // The old id must be read before the entity is switched, because it names both the
        // session_tool_scope entry to delete and the login-temporary hash to copy from. The entity
        // is changed in place, so the rest of this request already uses the new id and scope.
        String oldSessionId = se.getSessionId();

        // 删除session_tool_scope缓存
        SecurityAPI.cacheTool().deleteValue(SESSION_TOOL_SCOPE, oldSessionId);

        // 设置session_user
        confirmHandler(Constant.SCOPE_LOGIN_TEMPORARY, oldSessionId, Constant.SCOPE_SESSION_USER, sessionId);

        // 切换到新的会话标志
        se.setSessionId(sessionId);
        se.setSessionStage(SessionStage.Confirm);
        se.setSessionScope(Constant.SCOPE_SESSION_USER);
    }

    @Override
    public void refreshConfirm(String sessionId) {
        // 当前会话必须存在，不然无法刷新
        SessionInfoEntity se = THREALLOCAL.get();
        if (se == null) {
            throw new RuntimeException("没有会话信息");
        }

        if (Utils.isEmpty(sessionId)) {
            throw new RuntimeException("绑定的会话标志为空");
        }

        // This is the same switch as confirm, but within the session-user scope: the hash is
        // copied to the new id, then the old one is deleted, and session_tool_scope is not
        // touched.
        String oldSessionId = se.getSessionId();

        // 拷贝缓存
        confirmHandler(Constant.SCOPE_SESSION_USER, oldSessionId, Constant.SCOPE_SESSION_USER, sessionId);

        // 删除旧会话
        SecurityAPI.cacheTool().deleteValue(Constant.SCOPE_SESSION_USER, oldSessionId);

        se.setSessionId(sessionId);
        se.setSessionStage(SessionStage.Confirm);
        se.setSessionScope(Constant.SCOPE_SESSION_USER);
    }

    /**
     * 失效当前session
     */
    @Override
    public void invalidate() {
        // Only the session-user hash for the current id is deleted. The thread-local entity stays
        // set, and a failed delete is logged at info level instead of thrown.
        SessionInfoEntity se = THREALLOCAL.get();
        if (se == null) {
            return;
        }

        try {
            SecurityAPI.cacheTool().deleteValue(Constant.SCOPE_SESSION_USER, se.getSessionId());
        } catch (Exception e) {
            LOGGER.info("删除密钥信息失败", e);
        }
    }

    /**
     * 判断是否弱密码
     */
    @Override
    public boolean isWeakPassword() {
        Object f = getValue(FilterConstant.SESSION_WEAK_PASSWORD_FLAG);
        // A flag that was never set reads as false; a stored value is cast to boolean.
        return f == null ? false : (boolean) f;
    }

    /**
     * 设置是否弱密码
     */
    @Override
    public void setWeakPassword(boolean f) {
        setValue(FilterConstant.SESSION_WEAK_PASSWORD_FLAG, f);
    }

    /**
     * 获取session中保存的验证码
     */
    @Override
    public String getVerifyCode() {
        return getValue(FilterConstant.SESSION_VERIFY_CODE);
    }

    /**
     * 保存验证码
     */
    @Override
    public void setVerifyCode(String verifyCode) {
        setValue(FilterConstant.SESSION_VERIFY_CODE, verifyCode);
    }

    /**
     * 获取uid
     */
    @Override
    public String getUid() {
        return getValue(FilterConstant.SESSION_UID);
    }

    /**
     * 设置uid
     */
    @Override
    public void setUid(String uid) {
        setValue(FilterConstant.SESSION_UID, uid);
    }

    /**
     * 获取公钥
     */
    @Override
    public String getPublicKey() {
        return getValue(FilterConstant.SESSION_RSA_PUB_KEY);
    }

    /**
     * 设置公钥
     */
    @Override
    public void setPublicKey(String pubKey) {
        setValue(FilterConstant.SESSION_RSA_PUB_KEY, pubKey);
    }

    /**
     * 获取私钥
     */
    @Override
    public String getPrivateKey() {
        return getValue(FilterConstant.SESSION_RSA_PRI_KEY);
    }

    /**
     * 设置私钥
     */
    @Override
    public void setPrivateKey(String priKey) {
        setValue(FilterConstant.SESSION_RSA_PRI_KEY, priKey);
    }

    /**
     * 获取key
     */
    @Override
    public String getAesKey() {
        return getValue(FilterConstant.SESSION_DATA_ENCRYPT_KEY);
    }

    /**
     * 设置密钥
     */
    @Override
    public void setAesKey(String key) {
        setValue(FilterConstant.SESSION_DATA_ENCRYPT_KEY, key);
    }

    /**
     * 获取向量
     */
    @Override
    public String getAesIv() {
        return getValue(FilterConstant.SESSION_DATA_ENCRYPT_IV);
    }

    /**
     * 设置向量
     */
    @Override
    public void setAesIv(String iv) {
        setValue(FilterConstant.SESSION_DATA_ENCRYPT_IV, iv);
    }
}
