/*
 * Implements the encryptor interface with the SM algorithms: the methods named Aes go to SM4Utils,
 * the ones named Rsa go to SM2Utils, and the digest methods go to SM3Utils. The one-argument
 * encrypt and decrypt variants read their keys from SecurityAPI.sessionTool(). They throw a
 * RuntimeException when the needed key is empty, then call the explicit-key overload or SM2Utils.
 * One shared instance is handed out through getInstance.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.gm.utils.SM2Utils;
import com.dorretia.mmbdf.service.security.gm.utils.SM3Utils;
import com.dorretia.mmbdf.service.security.gm.utils.SM4Utils;
import com.dorretia.mmbdf.service.security.tools.api.IEncryptorTool;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GMEncryptorTool implements IEncryptorTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(GMEncryptorTool.class);
	
	/**
	 * Paired with the double-checked locking below: volatile ensures that a thread seeing a
	 * non-null reference also sees a fully constructed object.
	 */
	private volatile static IEncryptorTool singletonInstance = null;
	
	private GMEncryptorTool() {
	}
	
	public static IEncryptorTool getInstance() {
		// The outer null test skips the lock once the instance exists. The inner test stops two
		// threads that both saw null from each creating an instance.
		if(singletonInstance == null) {
			synchronized (GMEncryptorTool.class) {
				if(singletonInstance == null) {
					singletonInstance = new GMEncryptorTool();
				}
			}
		}
		
		return singletonInstance;
	}

	@Override
	public String generateAesKey() throws Exception {
		return SM4Utils.generateKey();
	}

	@Override
	public String generateAesIv() throws Exception {
		// The IV comes from the same SM4 key generator as the key, so it has the same format and
		// length as a key.
		return SM4Utils.generateKey();
	}

	@Override
	public Map<String, String> generateRsaKeyPair() {
		return SM2Utils.generateKeyPair();
	}


	@Override
	public String encryptByAes(String data) throws Exception {
		String key = SecurityAPI.sessionTool().getAesKey();
		if(Utils.isEmpty(key)) {
			throw new RuntimeException("密钥为空");
		}
		
		// Only the key is checked for emptiness. The session IV is passed on as-is to the
		// three-argument overload.
		String iv = SecurityAPI.sessionTool().getAesIv();
		return encryptByAes(data, key, iv);
	}

	@Override
	public String decryptByAes(String data) throws Exception {
		String key = SecurityAPI.sessionTool().getAesKey();
		if(Utils.isEmpty(key)) {
			throw new RuntimeException("密钥为空");
		}
		
		String iv = SecurityAPI.sessionTool().getAesIv();
		return decryptByAes(data, key, iv);
	}

	@Override
	public String encryptByRsa(String data) throws Exception {
		String pubkey = SecurityAPI.sessionTool().getPublicKey();
		if(Utils.isEmpty(pubkey)) {
			throw new RuntimeException("密钥为空");
		}
		
		// The public key is read from the session for each call, so a key change in the session
		// takes effect on the next encryption.
		return SM2Utils.encryptByPubKey(data, pubkey);
	}

	@Override
	public String decryptByRsa(String data) throws Exception {
		String priKey = SecurityAPI.sessionTool().getPrivateKey();
		if(Utils.isEmpty(priKey))
			throw new RuntimeException("私钥为空");
		
		return SM2Utils.decryptByPriKey(data, priKey);
	}

	@Override
	public String encryptByAes(String data, String key, String iv) throws Exception {
		return SM4Utils.encrypt(data, key, iv);
	}

	@Override
	public String decryptByAes(String data, String key, String iv) throws Exception {
		return SM4Utils.decrypt(data, key, iv);
	}

	@Override
	public String encryptByRsa(String pubKey, String data) throws Exception {
		return SM2Utils.encryptByPubKey(data, pubKey);
	}

	@Override
	public String decryptByRsa(String priKey, String data) throws Exception {
		return SM2Utils.decryptByPriKey(data, priKey);
	}

	@Override
	public String degist(String data) throws Exception {
		return SM3Utils.digest(data);
	}

	@Override
	public String degist(byte[] data, String salt) throws Exception {
		return SM3Utils.digest(data, salt);
	}

	@Override
	public boolean checkDegist(String data, String sign) throws Exception {
		return SM3Utils.checkDigest(data, sign);
	}

	@Override
	public String encryptByAes(byte[] data, String key, String iv) throws Exception {
		return SM4Utils.encrypt(data, key, iv);
	}
}
