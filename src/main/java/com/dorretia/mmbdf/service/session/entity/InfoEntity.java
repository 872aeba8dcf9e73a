/*
 * Plain mutable holder for what the handshake returns to a client: session uid, key and IV as
 * strings, a public key, the session type and a captcha image. It has only getters and setters
 * with no checks, so any field may be null. Unlike SessionUserEntity it is not Serializable, and a
 * BufferedImage is not either.
 */
package com.dorretia.mmbdf.service.session.entity;

import com.dorretia.mmbdf.service.security.constant.SessionType;

import java.awt.image.BufferedImage;

/**
 * 握手（info、pinfo）阶段返回给客户端的信息
 */
public class InfoEntity {

    // 会话uid
    private String uid;

    // 数据加密的密钥
    private String aesKey;

    // 数据加密的向量
    private String iv;

    // 公钥
    private String publicKey;

    // 会话类型
    private SessionType sessionType;

    // 验证码图片
    private BufferedImage bufferedImage;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }
}
