package com.dorretia.mmbdf.service.session.tools.api;

import com.dorretia.mmbdf.service.security.constant.SessionStage;
import com.dorretia.mmbdf.service.security.constant.SessionType;
import com.dorretia.mmbdf.service.session.entity.InfoEntity;
import com.dorretia.mmbdf.service.session.entity.SessionUserEntity;

import javax.servlet.http.HttpServletRequest;

/**
 * 会话层工具
 */
public interface ISessionTool {
    /**
     * Prefix for session tool config keys. TokenSessionTool reads "ESAPI.sessionTool.tokenField",
     * which is PREFIX + "tokenField", as the header that carries the session id. Expected order,
     * per the method docs: createInfo builds a temporary info layer and stores the private key.
     * initSession is called with the uuid in the real session call, and confirm follows once that
     * succeeds. The key, code and uuid accessors act on the current session.
     */
    String PREFIX = "ESAPI.sessionTool.";

    /**
     * 在登录时初始化一个登录信息层，并存储私钥
     *
     * @param req
     * @return
     * @throws Exception
     */
    InfoEntity createInfo(HttpServletRequest req) throws Exception;

    /**
     * 在公共接口时初始化一个登录信息层
     *
     * @return
     * @throws Exception
     */
    InfoEntity createPinfo() throws Exception;

    /**
     * 刷新Info Session时获取
     *
     * @return
     */
    InfoEntity refreshInfo() throws Exception;

    /**
     * 在正式发起会话的接口中，业务方需要先调用本接口，传入会话uuid
     * 在正式发起会话成功时，调用confirm，确认会话
     *
     * @param req
     */
    void initSession(HttpServletRequest req);

    /**
     * 在注销时清理会话
     */
    void clearSession();

    /**
     * 获取会话类型
     */
    SessionType getSessionType();

    /**
     * @return 获取当前sessionId
     */
    String getSessionId();

    /**
     * @return 获取当前SessionStage
     */
    SessionStage getSessionStage();

    /**
     * 用一个登录信息前缀的uuid覆盖info层
     *
     * @param uuid
     */
    void confirm(String uuid);

    /**
     * 刷新信息成用首次信息层的uuid覆盖info层
     *
     * @param uuid
     */
    void refreshConfirm(String uuid);

    /**
     * 注销时使本对象置为无效，销毁一些数据
     */
    void invalidate();

    /**
     * 从缓存获取用户信息
     *
     * @return
     */
    SessionUserEntity getSessionUserEntity();

    /**
     * 把用户信息保存到缓存
     *
     * @param sessionUserEntity
     */
    void setSessionUserEntity(SessionUserEntity sessionUserEntity);

    /**
     * 用于找回session的uuid
     * 
     * @return
     */
    String getUid();

    /**
     * 把session的uuid设置到底层
     */
    void setUid(String uid);

    /**
     * @return 获取当前verifyCode
     */
    String getVerifyCode();

    /**
     * 把验证码设置到底层
     */
    void setVerifyCode(String verifyCode);

    /**
     * 用于加密传输到前端
     * 
     * @return
     */
    String getPublicKey();

    /**
     * 把session加密用的rsa公钥设置到底层
     */
    void setPublicKey(String publicKey);

    /**
     * 获取session的rsa私钥
     */
    String getPrivateKey();

    /**
     * 把session加密用的rsa私钥设置到底层
     */
    void setPrivateKey(String privateKey);

    /**
     * 获取session的aes密钥
     */
    String getAesKey();

    /**
     * 把session加密用的aes密钥设置到底层
     */
    void setAesKey(String aesKey);

    /**
     * 获取session的aes偏移量
     */
    String getAesIv();

    /**
     * 把session加密用的aes偏移量设置到底层
     */
    void setAesIv(String aesIv);

    /**
     * 用于判断用户密码是否为弱密码
     * 
     * @return
     */
    boolean isWeakPassword();

    /**
     * 记录用户密码是否为弱密码
     */
    void setWeakPassword(boolean weakPassword);

    /**
     * 校验uuid与当前的uuid是否一致
     *
     * @param uuid
     * @return
     */
    boolean checkUuid(String uuid);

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
