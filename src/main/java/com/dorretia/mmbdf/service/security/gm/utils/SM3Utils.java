package com.dorretia.mmbdf.service.security.gm.utils;

import com.dorretia.mmbdf.service.security.gm.crypto.SM3Digest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM3Utils {

	protected static Logger logger = LoggerFactory.getLogger(SM3Utils.class);
	
	//生成SM3摘要
	public static String digest(String data) {
		// Null gives "" instead of a digest, but an empty string is still hashed.
		if (data == null) {
			logger.info("数据为空");
			return "";
		}
		
		return SM3Digest.sm3Encr(data);
	}

	/**
	 * 对数据进行摘要
	 * @param data 要摘要的数据
	 * @param salt 摘要加盐
	 * @return 数据的摘要值
	 */
	public static String digest(byte[] data, String salt) {
		if (data == null) {
			logger.info("数据为空");
			return "";
		}
		return SM3Digest.sm3Encr(data, salt);
	}

	/**
	 * 校验摘要是否一致
	 * @param data 带校验的数据
	 * @param sign 摘要值
	 * @return true,false
	 */
	public static boolean checkDigest(String data, String sign) {
		if (sign == null) {
			logger.info("摘要为空");
			return false;
		}
		
		String s = digest(data);
		// Case is ignored, so upper- and lower-case hex digests both match.
		return s.equalsIgnoreCase(sign);
	}
}
