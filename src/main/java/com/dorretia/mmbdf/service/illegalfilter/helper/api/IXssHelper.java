package com.dorretia.mmbdf.service.illegalfilter.helper.api;

/**
 * 帮助类
 */
public interface IXssHelper {
	
	/**
	 * 处理encodeForHtml的字符
	 * @param value 值
	 * @return 处理后的字符
	 */
	String doProcess(String value);
	/**
	 * 恢复处理后的字符
	 * @param value 值
	 * @return 恢复后的字符
	 */
	String recover(String value);
}
