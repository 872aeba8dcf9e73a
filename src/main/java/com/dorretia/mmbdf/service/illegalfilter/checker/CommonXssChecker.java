/*
 * Cleans one string value against cross-site scripting by deleting zero-width spaces and handing
 * the rest to the shared XSS helper, whose recover method reverses that processing. Instances come
 * from a lazily created singleton.
 */
package com.dorretia.mmbdf.service.illegalfilter.checker;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.security.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常用非法特征过滤处理器 <br>
 * 功能说明：针对常见XSS过滤 包含标签自动过滤
 *
 */
public class CommonXssChecker implements IIllegalChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommonXssChecker.class);

	/**
	 * 配置前缀
	 */
	public static final String PREFIX = "ESAPI.commonXssChecker.";
	//处理xss字符标识
	public static final String ESCAPE_CHARACTER = PREFIX + "escapeCharacter";

	private volatile static IIllegalChecker singletonInstance = null;

	public static IIllegalChecker getInstance() {
		if (singletonInstance == null) {
			synchronized (CommonXssChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new CommonXssChecker();
				}
			}
		}
		return singletonInstance;
	}

	@Override
	public String doCheck(String value) {
		// Values that Utils.isEmpty accepts come back unchanged, without calling the helper.
		if (Utils.isEmpty(value)) {
			return value;
		}
		// 删除零宽空格
		value = value.replaceAll("\u200B", "");
		// xss标签处理
		value = SecurityAPI.xssHelper().doProcess(value);
		LOGGER.debug("------------------{}", value);
		return value;
	}

	@Override
	public String recover(String value) {
		// Only the helper's change is undone; zero-width spaces deleted by doCheck are not
		// restored.
		if (Utils.isEmpty(value)) {
			return value;
		}
		// xss标签恢复
		value = SecurityAPI.xssHelper().recover(value);
		return value;
	}

}
