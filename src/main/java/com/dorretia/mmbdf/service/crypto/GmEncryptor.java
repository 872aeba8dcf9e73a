/*
 * Provides encryption and hashing behind the SecurityEncryptor interface using SM4Utils, SM3Utils
 * and jBCrypt. The master key and salt are read from security configuration when the class loads.
 * The constructor, run once through getInstance, reads the hex IV, so every encrypt and decrypt
 * uses the same key and IV. The string methods convert through UTF-8 and hex text, and passwords
 * go through BCrypt. hash digests the input with the master salt placed before the caller's salt.
 */
package com.dorretia.mmbdf.service.crypto;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.crypto.api.SecurityEncryptor;
import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.gm.utils.SM3Utils;
import com.dorretia.mmbdf.service.security.gm.utils.SM4Utils;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;
import org.owasp.esapi.codecs.Hex;
import org.owasp.esapi.errors.ConfigurationException;
import org.owasp.esapi.errors.EncryptionException;

public class GmEncryptor implements SecurityEncryptor {
	private static volatile SecurityEncryptor singletonInstance = null;
	/**
	 * These are static initializers, so the security configuration must be readable when the class
	 * first loads, before getInstance runs.
	 */
	private static final byte[] MASTERKEY = SecurityAPI.securityConfiguration().getMasterKey();
	private static final byte[] MASTERSALT = SecurityAPI.securityConfiguration().getMasterSalt();
	/**
	 * 从配置项 Encryptor.fixedIV 读取（16进制）
	 */
	private static byte[] masterIv = null;

	public static SecurityEncryptor getInstance() throws EncryptionException {
		if (singletonInstance == null) {
			synchronized (GmEncryptor.class) {
				if (singletonInstance == null) {
					singletonInstance = new GmEncryptor();
				}
			}
		}

		return singletonInstance;
	}

	/**
	 * A missing IV throws here before singletonInstance is assigned, so getInstance fails and a
	 * later call tries again.
	 */
	private GmEncryptor() {
		final String iv = SecurityAPI.securityConfiguration().getStringProp(PROP_FIXEDIV);
		if (StringUtils.isEmpty(iv)) {
			throw new ConfigurationException("请先设置加密向量：Encryptor.fixedIV");
		}
		masterIv = Hex.decode(iv);
	}

	/**
	 * 加密数据，转换为16进制字符串
	 */
	@Override
	public String encrypt(String data) throws Exception {
		byte[] b = encrypt(data.getBytes("UTF-8"));

		// false leaves off a leading 0x, so the text goes straight back into Hex.decode in
		// decrypt.
		return Hex.encode(b, false);
	}

	@Override
	public byte[] encrypt(byte[] data) throws Exception {
		return SM4Utils.encrypt(data, MASTERKEY, masterIv);
	}

	/**
	 * 解密数据，把16进制字符串转换为字节数组后解密
	 */
	@Override
	public String decrypt(String data) throws Exception {
		// The input must be the hex text from encrypt(String). The bytes are read as UTF-8 to
		// mirror the encoding step.
		byte[] b = decrypt(Hex.decode(data));
		return new String(b, "UTF-8");
	}

	@Override
	public byte[] decrypt(byte[] data) throws Exception {
		return SM4Utils.decrypt(data, MASTERKEY, masterIv, DataType.binary);
	}

	@Override
	public String hashPassword(String plaintext) throws EncryptionException {
		return BCrypt.hashpw(plaintext, BCrypt.gensalt());
	}

	@Override
	public boolean checkPassword(String plaintext, String hashed) throws EncryptionException {
		return BCrypt.checkpw(plaintext, hashed);
	}

	@Override
	public String hash(String plaintext, String salt) throws Exception {
		final StringBuilder sb = new StringBuilder();
		// The digest salt is the master salt read as UTF-8 text followed by the caller's salt. For
		// example, master salt "ms" and salt "u1" give "msu1", and a null salt appends the text
		// "null".
		sb.append(new String(MASTERSALT, "UTF-8")).append(salt);
		return SM3Utils.digest(plaintext.getBytes("UTF-8"), sb.toString());
	}
}
