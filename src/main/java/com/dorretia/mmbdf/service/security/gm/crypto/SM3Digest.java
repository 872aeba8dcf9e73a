/*
 * Computes SM3 hashes with Bouncy Castle and returns them as hex, optionally hashing a salt first.
 */
package com.dorretia.mmbdf.service.security.gm.crypto;

import java.nio.charset.StandardCharsets;

/**
 * SM3摘要，结果为小写的16进制字符串
 */
public class SM3Digest {

	private SM3Digest() {
	}

	/**
	 * 对字符串（UTF-8）做SM3摘要
	 *
	 * @param data 数据
	 * @return 16进制摘要
	 */
	public static String sm3Encr(String data) {
		// Uses the UTF-8 bytes with no salt; null data throws NullPointerException.
		return sm3Encr(data.getBytes(StandardCharsets.UTF_8), null);
	}

	/**
	 * 对数据做加盐的SM3摘要，盐在数据之前参与摘要
	 *
	 * @param data 数据
	 * @param salt 盐，为空时不加盐
	 * @return 16进制摘要
	 */
	public static String sm3Encr(byte[] data, String salt) {
		org.bouncycastle.crypto.digests.SM3Digest digest = new org.bouncycastle.crypto.digests.SM3Digest();
		// A null salt and an empty salt behave the same. A salt s gives SM3(UTF-8 of s followed by
		// data).
		if (salt != null && !"".equals(salt)) {
			byte[] s = salt.getBytes(StandardCharsets.UTF_8);
			digest.update(s, 0, s.length);
		}
		digest.update(data, 0, data.length);
		// SM3 output is 32 bytes, so the result is 64 hex characters.
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return Util4Hex.bytesToHexString(out);
	}
}
