/*
 * Encrypts and decrypts byte arrays with SM4 in CBC mode with PKCS7 padding through Bouncy Castle,
 * and generates random 16-byte keys. Both public cipher methods feed the same cbc helper and
 * differ only in the direction flag. Callers must pass the same key and IV in both directions, and
 * SM4Engine and CBCBlockCipher reject any key or IV that is not 16 bytes.
 */
package com.dorretia.mmbdf.service.security.gm.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4分组密码，CBC模式，PKCS7填充；密钥和向量均为16字节
 */
public class SM4EnDecryption {

	/** 密钥长度（字节） */
	private static final int KEY_LENGTH = 16;

	/**
	 * Only static methods, so no instances.
	 */
	private SM4EnDecryption() {
	}

	/**
	 * 生成16字节的随机密钥
	 */
	public static byte[] generateKey() {
		byte[] key = new byte[KEY_LENGTH];
		new SecureRandom().nextBytes(key);
		return key;
	}

	/**
	 * CBC模式加密
	 */
	public static byte[] encryptCbcPadding(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		return cbc(true, key, iv, data);
	}

	/**
	 * CBC模式解密
	 */
	public static byte[] decryptCbcPadding(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		return cbc(false, key, iv, data);
	}

	private static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()),
				new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		// getOutputSize is an upper bound. Encrypting 20 bytes pads to 32 and fills all 32, while
		// decrypting those 32 yields 20, so the trim below runs on decryption.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		// doFinal adds or strips the padding. A wrong key, a wrong IV or damaged ciphertext fails
		// the padding check with InvalidCipherTextException.
		len += cipher.doFinal(out, len);
		if (len == out.length) {
			return out;
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}
}
