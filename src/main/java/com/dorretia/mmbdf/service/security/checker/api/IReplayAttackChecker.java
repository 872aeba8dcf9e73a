package com.dorretia.mmbdf.service.security.checker.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for checking replay attacks.
 * 该接口实现对请求的重放攻击逻辑
 *
 */
public interface IReplayAttackChecker {

	/** 重放攻击校验相关配置项的前缀 */
	final String PREFIX = "ESAPI.replayAttackChecker.";

	/** 缓存的随机码的保存时间配置项 */
	final String NONCE_SAVE_TIME = PREFIX + "saveTime";

	/**
	 * Do attack replay check.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param handle
	 *            the handle
	 * @return true, if successful(校验是否通过)
	 */
	boolean doCheck(HttpServletRequest request, HttpServletResponse response, Object handle);
}
