package com.dorretia.mmbdf.service.security.checker.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface for checking the integrity of requests.
 * 该接口执行请求的完整性校验
 *
 */
public interface IIntegrityChecker {

	/**
	 * Check common request.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param handle
	 *            the handle
	 * @return true, if successful(完整性校验是否通过)
	 */
	boolean doCommonCheck(HttpServletRequest request, HttpServletResponse response, Object handle);

	/**
	 * Check multipart request.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param handle
	 *            the handle
	 * @return true, if successful(完整性校验是否通过)
	 */
	boolean doMultipartCheck(HttpServletRequest request, HttpServletResponse response, Object handle);
}
