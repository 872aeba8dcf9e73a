package com.dorretia.mmbdf.service.security.gm.crypto;

import org.bouncycastle.util.encoders.Hex;

/**
 * 国密算法工具：字节数组转16进制字符串
 */
public class Util4Hex {

	private Util4Hex() {
	}

	/**
	 * 字节数组转换为小写的16进制字符串
	 *
	 * @param bytes 字节数组
	 * @return 16进制字符串
	 */
	public static String bytesToHexString(byte[] bytes) {
		return Hex.toHexString(bytes);
	}
}
