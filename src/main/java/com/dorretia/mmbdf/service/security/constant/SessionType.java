package com.dorretia.mmbdf.service.security.constant;

/**
 * session类型枚举
 *
 */
public enum SessionType {
	/**
	 * HttpSession session存储类型
	 */
	HttpSession,
	
	/**
	 * Token session存储类型
	 */
	Token
	
	
}
