/*
 * Session tool that takes the session id from a request header, whose name is read from
 * configuration when the singleton is built. createInfo starts a login. It generates an RSA key
 * pair and uses the digest of the public key as a temporary session id. It then starts that
 * session at the Info stage in the login-temporary scope, stores both keys and, when enabled, a
 * verify code. Finally it returns the public key and optional captcha image to the client.
 * Everything else comes from BaseSessionTool, which this class extends.
 */
package com.dorretia.mmbdf.service.session.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.SessionStage;
import com.dorretia.mmbdf.service.security.constant.SessionType;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.session.entity.InfoEntity;
import com.dorretia.mmbdf.service.session.entity.SessionInfoEntity;
import com.dorretia.mmbdf.service.session.tools.api.ISessionTool;
import com.dorretia.mmbdf.service.verifycode.entity.VerificationCode;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用Token模式获取会话标识
 * 单例
 */
public class TokenSessionTool extends BaseSessionTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenSessionTool.class);

    private static volatile ISessionTool singletonInstance;

    /** token存储字段的名字 */
    protected static final String TOKEN_FIELD = "ESAPI.sessionTool.tokenField";
    /**
     * Stays null until the first instance is constructed.
     */
    public static String tokenField = null;

    private TokenSessionTool() {
        // If the header name is missing, the constructor throws, singletonInstance stays null, and
        // the next getInstance call tries again.
        tokenField = Utils.getConfigSecurity(TOKEN_FIELD);
        if (Utils.isEmpty(tokenField)) {
            throw new RuntimeException("请配置：ESAPI.sessionTool.tokenField");
        }
    }

    public static ISessionTool getInstance() {
        if (singletonInstance == null) {
            synchronized (TokenSessionTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new TokenSessionTool();
                }
            }
        }
        return singletonInstance;
    }

    @Override
    public SessionType getSessionType() {
        return SessionType.Token;
    }

    @Override
    public String getSessionId(HttpServletRequest req) {
        // Returns the header value as it is, or null when the request has no such header.
        return req.getHeader(tokenField);
    }

    @Override
    public InfoEntity createInfo(HttpServletRequest req) throws Exception {
        Map<String, String> map = SecurityAPI.encryptTool().generateRsaKeyPair();
        String privateKey = map.get(IEncryptorTool.PRIVATE_KEY); // 私钥
        String pubkey = map.get(IEncryptorTool.PUBLIC_KEY); // RSA公钥
        // A fresh key pair is made on each call, so each info request gets its own temporary
        // session id.
        String temporarySessionId = SecurityAPI.encryptTool().degist(pubkey); // 摘要作为临时的sessionId

        SessionInfoEntity se = new SessionInfoEntity();
        se.setSessionStage(SessionStage.Info);
        se.setSessionScope(Constant.SCOPE_LOGIN_TEMPORARY);
        se.setSessionId(temporarySessionId); // 使用摘要作为临时的sessionId
        // The keys and verify code are stored after initSession(se), once the temporary session is
        // in place.
        initSession(se);
        setPrivateKey(privateKey); // 保存私钥
        setPublicKey(pubkey);

        InfoEntity ie = new InfoEntity();
        // Only the public key goes into the response; the private key stays in session storage for
        // decryptByRsa.
        ie.setPublicKey(pubkey);
        ie.setSessionType(getSessionType());
        // When enableVerifyCode is off, no code is stored and the image stays unset.
        if (enableVerifyCode) {
            VerificationCode verificationCode = SecurityAPI.verifyCode().createImage();
            setVerifyCode(verificationCode.getVerification());
            ie.setBufferedImage(verificationCode.getImage());
        }
        return ie;
    }

}
