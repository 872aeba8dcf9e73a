package com.dorretia.mmbdf.service.security.gm.crypto;

import org.bouncycastle.util.encoders.Hex;

/**
 * 国密算法工具：16进制字符串转字节数组
 */
public class Util {

	private Util() {
	}

	/**
	 * 16进制字符串（大小写均可）转换为字节数组
	 *
	 * @param hex 16进制字符串
	 * @return 字节数组
	 */
	public static byte[] hexToByte(String hex) {
		return Hex.decode(hex);
	}
}
