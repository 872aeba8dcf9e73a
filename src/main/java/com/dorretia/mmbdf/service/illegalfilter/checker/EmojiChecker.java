/*
 * One shared instance strips from a string every code point in the listed emoji, symbol,
 * variation-selector, joiner, keycap and tag ranges, using one regex pass per call.
 */
package com.dorretia.mmbdf.service.illegalfilter.checker;

import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * emoji表情过滤器<br>
 * 删除emoji表情、杂项符号、装饰符号及其变体选择符、零宽连接符等组成部分
 *
 */
public class EmojiChecker implements IIllegalChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmojiChecker.class);

	/**
	 * emoji所在的码位范围
	 */
	private static final Pattern EMOJI_PATTERN = Pattern.compile("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}"
			+ "\\x{2B00}-\\x{2BFF}\\x{FE00}-\\x{FE0F}\\x{200D}\\x{20E3}\\x{E0020}-\\x{E007F}]");

	/**
	 * volatile is needed for the double-checked locking in getInstance, so that another thread
	 * never sees a partly built instance.
	 */
	private volatile static IIllegalChecker singletonInstance = null;

	private EmojiChecker() {
	}

	public static IIllegalChecker getInstance() {
		if (singletonInstance == null) {
			synchronized (EmojiChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new EmojiChecker();
				}
			}
		}
		return singletonInstance;
	}

	@Override
	public String doCheck(String value) {
		// Null, empty and whitespace-only values come back as given.
		if (value == null || "".equals(value.trim())) {
			return value;
		}
		// The \x{...} escapes match whole code points, so a surrogate pair is removed as one unit.
		// For example, a, U+1F600, b becomes ab.
		return EMOJI_PATTERN.matcher(value).replaceAll("");
	}

	@Override
	public String recover(String params) {
		// Removed characters are not kept anywhere, so the input is returned unchanged.
		LOGGER.warn("不支持数据恢复");
		return params;
	}

}
