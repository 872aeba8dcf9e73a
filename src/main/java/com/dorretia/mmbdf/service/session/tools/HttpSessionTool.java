/*
 * Takes the session id from the servlet container's HttpSession and is used as a lazily created
 * singleton. createInfo is the first handshake step. It creates an HttpSession if none exists and
 * registers a new Info-stage entity under that session's id in the login-temporary scope. It
 * stores the fresh RSA key pair in that session's hash and returns only the public key and session
 * type, plus a verification image when codes are enabled.
 */
package com.dorretia.mmbdf.service.session.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.SessionStage;
import com.dorretia.mmbdf.service.security.constant.SessionType;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.session.entity.InfoEntity;
import com.dorretia.mmbdf.service.session.entity.SessionInfoEntity;
import com.dorretia.mmbdf.service.session.tools.api.ISessionTool;
import com.dorretia.mmbdf.service.verifycode.entity.VerificationCode;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以HttpSession保存当前会话
 */
public class HttpSessionTool extends BaseSessionTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpSessionTool.class);

    private static volatile ISessionTool singletonInstance = null;

    private HttpSessionTool() {}

    public static ISessionTool getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the synchronized block
        // see a fully constructed instance. The constructor reads configuration and registers a
        // cache scope, and this runs only once.
        if (singletonInstance == null) {
            synchronized(HttpSessionTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new HttpSessionTool();
                }
            }
        }

        return singletonInstance;
    }

    /**
     * 返回HttpSession
     */
    @Override
    public SessionType getSessionType() {
        return SessionType.HttpSession;
    }

    /**
     * 返回session id，没有会话时返回null，不新建会话
     */
    @Override
    public String getSessionId(HttpServletRequest req) {
        String sessionId = null;
        // getSession(false) never creates a session, so a request that arrives before createInfo
        // gives null and initSession sets no entity.
        HttpSession session = req.getSession(false);
        if (session != null) {
            sessionId = session.getId();
        }

        return sessionId;
    }

    @Override
    public InfoEntity createInfo(HttpServletRequest req) throws Exception {
        Map<String, String> map = SecurityAPI.encryptTool().generateRsaKeyPair();
        String privateKey = map.get(IEncryptorTool.PRIVATE_KEY);
        String pubkey = map.get(IEncryptorTool.PUBLIC_KEY);

        SessionInfoEntity se = new SessionInfoEntity();
        se.setSessionStage(SessionStage.Info);
        se.setSessionScope(Constant.SCOPE_LOGIN_TEMPORARY);
        // Unlike getSessionId, getSession() creates the HttpSession when it is missing, so this is
        // where a session id first comes into being.
        HttpSession session = req.getSession();
        se.setSessionId(session.getId());
        initSession(se);

        setPrivateKey(privateKey);
        setPublicKey(pubkey);

        InfoEntity ie = new InfoEntity();
        ie.setPublicKey(pubkey);
        ie.setSessionType(getSessionType());

        // 获取验证码并保存
        if (enableVerifyCode) {
            VerificationCode verificationCode = SecurityAPI.verifyCode().createImage();
            setVerifyCode(verificationCode.getVerification());
            ie.setBufferedImage(verificationCode.getImage());
        }

        return ie;
    }
}
