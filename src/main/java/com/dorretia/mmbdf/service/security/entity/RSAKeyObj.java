/*
 * Holds an RSA key pair both as key objects and as Base64 text of their encoded forms. of()
 * generates a pair through RsaUtils and encodes both keys. of(String, String) parses each
 * non-empty string back into a key and leaves an empty side null. The constructors are private, so
 * instances come only from these factories.
 */
package com.dorretia.mmbdf.service.security.entity;

import com.dorretia.mmbdf.service.security.utils.RsaUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

/**
 * RsaKey的对象
 *
 */
public class RSAKeyObj implements Serializable {

    private static final long serialVersionUID = 2968403157481449953L;

    private RSAPrivateKey rsaPrivateKey;
    private RSAPublicKey rsaPublicKey;
    private String rsaPublicKeyStr;
    private String rsaPrivateKeyStr;

    private RSAKeyObj(KeyPair keyPair) {
        // A null pair leaves all four fields null instead of failing.
        if (keyPair == null) {
            return;
        }
        this.rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
        this.rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
        this.rsaPrivateKeyStr = Base64.getEncoder().encodeToString(rsaPrivateKey.getEncoded());
        this.rsaPublicKeyStr = Base64.getEncoder().encodeToString(rsaPublicKey.getEncoded());
    }

    /**
     * Each side is parsed on its own, so a public-only object is possible; any exception from
     * RsaUtils propagates to the caller.
     */
    private RSAKeyObj(String rsaPublicKeyStr, String rsaPrivateKeyStr) throws Exception {
        if (!Utils.isEmpty(rsaPublicKeyStr)) {
            this.rsaPublicKey = RsaUtils.loadPublicKeyByStr(rsaPublicKeyStr);
            this.rsaPublicKeyStr = rsaPublicKeyStr;
        }
        if (!Utils.isEmpty(rsaPrivateKeyStr)) {
            this.rsaPrivateKey = RsaUtils.loadPrivateKeyByStr(rsaPrivateKeyStr);
            this.rsaPrivateKeyStr = rsaPrivateKeyStr;
        }
    }

    public static RSAKeyObj of() throws Exception {
        KeyPair keyPair = RsaUtils.generateRsaKeyPair();
        return new RSAKeyObj(keyPair); 
    }
    
    public static RSAKeyObj of(String rsaPublicKeyStr, String rsaPrivateKeyStr) throws Exception {
        return new RSAKeyObj(rsaPublicKeyStr, rsaPrivateKeyStr);
    }

    public RSAPrivateKey getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    public RSAPublicKey getRsaPublicKey() {
        return rsaPublicKey;
    }

    public String getRsaPublicKeyStr() {
        return rsaPublicKeyStr;
    }

    public String getRsaPrivateKeyStr() {
        return rsaPrivateKeyStr;
    }


}
