/*
 * Provides encryption and hashing behind the SecurityEncryptor interface, with one shared instance
 * from getInstance. Encryption runs ESAPI's configured encryptor and keeps the result in ESAPI's
 * portable serialized form, which the string methods wrap in Base64. Decryption undoes those steps
 * in reverse order. Passwords are hashed with jBCrypt, and hash hands the caller's salt to ESAPI's
 * hasher.
 */
package com.dorretia.mmbdf.service.crypto;

import com.dorretia.mmbdf.service.crypto.api.SecurityEncryptor;

import java.io.IOException;

import org.mindrot.jbcrypt.BCrypt;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.crypto.CipherText;
import org.owasp.esapi.crypto.PlainText;
import org.owasp.esapi.errors.EncryptionException;

public class EsapiEncryptor implements SecurityEncryptor {
	private static volatile SecurityEncryptor singletonInstance = null;
	

	/**
	 * Double-checked locking on the volatile field yields one shared instance. The class holds no
	 * other state.
	 */
	public static SecurityEncryptor getInstance() throws EncryptionException {
		if (singletonInstance == null) {
			synchronized (EsapiEncryptor.class) {
				if (singletonInstance == null) {
					singletonInstance = new EsapiEncryptor();
				}
			}
		}

		return singletonInstance;
	}

	/**
	 * 加密数据，转换为Base64字符串
	 */
	@Override
	public String encrypt(String data) throws EncryptionException {
		CipherText ct = ESAPI.encryptor().encrypt(new PlainText(data));
		byte[] b = ct.asPortableSerializedByteArray();

		// false turns off line wrapping, so the Base64 output is a single line.
		return ESAPI.encoder().encodeForBase64(b, false);
	}

	@Override
	public byte[] encrypt(byte[] data) throws EncryptionException {
		CipherText ct = ESAPI.encryptor().encrypt(new PlainText(data));

		return ct.asPortableSerializedByteArray();
	}

	/**
	 * 解密数据，把Base64字符串转换为字节数组后解密
	 */
	@Override
	public String decrypt(String data) throws EncryptionException, IOException {
		byte[] ctByte = ESAPI.encoder().decodeFromBase64(data);
		// Parsing expects the portable serialized form, so the input must be the Base64 output of
		// encrypt(String).
		CipherText ct = CipherText.fromPortableSerializedBytes(ctByte);
		PlainText plaintext = ESAPI.encryptor().decrypt(ct);

		return plaintext.toString();
	}

	@Override
	public byte[] decrypt(byte[] data) throws EncryptionException {
		CipherText ct = CipherText.fromPortableSerializedBytes(data);
		PlainText plaintext = ESAPI.encryptor().decrypt(ct);

		return plaintext.asBytes();
	}

	@Override
	public String hashPassword(String plaintext) throws EncryptionException {
		// gensalt picks a new random salt on every call, so the same password gives different
		// hashes. checkPassword reads the salt back out of the stored hash.
		return BCrypt.hashpw(plaintext, BCrypt.gensalt());
	}

	@Override
	public boolean checkPassword(String plaintext, String hashed) throws EncryptionException {
		return BCrypt.checkpw(plaintext, hashed);
	}

	@Override
	public String hash(String plaintext, String salt) throws EncryptionException {
		return ESAPI.encryptor().hash(plaintext, salt);
	}
}
