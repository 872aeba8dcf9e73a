package com.dorretia.mmbdf.service.security.gm.utils;

import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.gm.crypto.SM2EnDecryption;
import com.dorretia.mmbdf.service.security.gm.crypto.Util;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密SM2工具类
 */
public class SM2Utils {
	private static final String CHARACT = "UTF-8";
	protected static Logger logger = LoggerFactory.getLogger(SM2Utils.class);

	/**
	 * 生成公私钥对
	 * @return 返回公私钥对Map
	 */
	public  static Map<String, String> generateKeyPair(){
		return SM2EnDecryption.generateKeyPair();
	}
	/**
	 * SM2加密算法
	 * @param srcObj 待加密的字符串
	 * @param pubKey SM2公钥
	 * @return 加密后的结果
	 * @throws Exception
	 */
	public static String encryptByPubKey(String srcObj, String pubKey) throws Exception{
		String rtn = "";
		// Blank data (null, empty or whitespace) returns "" before the key is checked, so a blank
		// key goes unnoticed in that case.
		if(StringUtils.isBlank(srcObj)){
			logger.info("待加密的数据为空");
			return rtn;
		}
		if(StringUtils.isBlank(pubKey)){
			throw new RuntimeException("秘钥为空");
		}

		// The text is encoded as UTF-8 and the key decoded from hex, so decryption must read the
		// result back with the same charset.
		rtn = SM2EnDecryption.encrypt(Util.hexToByte(pubKey), srcObj.getBytes(CHARACT));
		return rtn;
	}

	/**
	 * SM2加密算法
	 * @param srcObj 待加密的字节数组
	 * @param pubKey SM2公钥
	 * @return 加密后的结果
	 * @throws Exception
	 */
	public static String encryptByPubKey(byte[] srcObj, String pubKey) throws Exception{
		String rtn = "";
		// Only null or zero-length input returns "".
		if(srcObj == null || srcObj.length == 0){
			logger.info("待加密的数据为空");
			return rtn;
		}
		if(StringUtils.isBlank(pubKey)){
			throw new RuntimeException("秘钥为空");
		}
		rtn = SM2EnDecryption.encrypt(Util.hexToByte(pubKey), srcObj);
		return rtn;
	}

	/**
	 *
	 * SM2解密算法 ,默认返回String类型
	 * @param srcObj SM2加密后的数据
	 * @param  priKey 私钥
	 * @return 解密后的字符串
	 * @throws Exception 当返回的数据不是数字英文字符等时建议使用另一个重载函数
	 *
	 */
	public static String decryptByPriKey(String srcObj, String priKey) throws Exception{
		return decryptByPriKey(srcObj, priKey, DataType.plain);
	}

	/**
	 * SM2解密函数
	 * @param srcObj SM2加密后的数据
	 * @param priKey 私钥
	 * @param resultType 返回数据的类型，返回String,byte[],Map<String, String>等
	 * @param <T> 要返回的数据类型
	 * @return 返回值的类型
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static <T> T decryptByPriKey(String srcObj, String priKey, DataType resultType) throws Exception{
		T rtn = null;
		// Blank ciphertext returns null whatever the resultType.
		if(StringUtils.isBlank(srcObj)){
			logger.info("待解密的数据为空");
			return rtn;
		}

		if(StringUtils.isBlank(priKey)){
			throw new RuntimeException("秘钥为空");
		}

		// Key and ciphertext are both hex strings. The cast to T is unchecked, so T must match
		// what resultType produces or the caller gets a ClassCastException.
		byte[] encryptResult = SM2EnDecryption.decrypt(Util.hexToByte(priKey),
				Util.hexToByte(srcObj));
		rtn =  Utils.getData(encryptResult, resultType);
		return rtn;
	}

}
