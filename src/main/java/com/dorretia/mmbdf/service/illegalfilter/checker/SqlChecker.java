/*
 * Removes configured SQL keywords from a value in one pass per keyword: first as calls with their
 * parenthesized arguments, then as standalone words. recover returns its input, so removed text is
 * lost.
 */
package com.dorretia.mmbdf.service.illegalfilter.checker;

import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL合法性过滤器
 *
 */
public class SqlChecker implements IIllegalChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqlChecker.class);
	/**
	 * 配置前缀
	 */
	private static final String PREFIX = "ESAPI.sqlChecker.";

	private static final String KEY_WORD_LIST = PREFIX + "keyWordList";

	private volatile static IIllegalChecker singletonInstance = null;

	private List<String> keyWordList = null;

	private SqlChecker() {
		init();
	}

	public static IIllegalChecker getInstance() {
		if (singletonInstance == null) {
			synchronized (SqlChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new SqlChecker();
				}
			}
		}
		return singletonInstance;
	}

	/**
	 * 参数初始化
	 */
	private void init() {
		keyWordList = Utils.getConfigList(KEY_WORD_LIST);
	}

	@Override
	public String doCheck(String value) {
		// Null or whitespace-only input is returned as given.
		if (value == null || "".equals(value.trim())) {
			return value;
		}
		// 删除零宽空格
		value = value.replaceAll("\u200B", "");

		Pattern scriptPattern = null;
		StringBuffer sb = new StringBuffer();
		// Zero-width spaces are already deleted, so sel, U+200B, ect is read as one word. Both
		// patterns use word boundaries and the raw keyword as a regex. With keyword select,
		// select(1) from t becomes  from t, while selector stays because no boundary follows
		// select.
		for (String keyWord : keyWordList) {
			sb.setLength(0);
			sb.append("\\b");
			sb.append(keyWord).append("\\((.*?)\\)");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			value = scriptPattern.matcher(value).replaceAll("");
			sb.setLength(0);
			sb.append("\\b").append(keyWord).append("\\b");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			value = scriptPattern.matcher(value).replaceAll("");
		}
		return value;
	}

	@Override
	public String recover(String params) {
		LOGGER.warn("不支持数据恢复");
		return params;
	}

}
