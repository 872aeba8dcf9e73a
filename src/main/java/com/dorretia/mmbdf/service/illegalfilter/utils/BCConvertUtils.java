/*
 * Converts between ASCII visible characters and their Unicode full-width forms using one fixed
 * offset. The ASCII space is mapped separately, to and from the ideographic space. bj2qj converts
 * a single char, while qj2bj converts a whole string, so a round trip on a string must apply bj2qj
 * char by char.
 */
package com.dorretia.mmbdf.service.illegalfilter.utils;

/**
 * 半角（DBC）与全角（SBC）字符转换工具
 */
public class BCConvertUtils {

	/** 半角可见字符的起始值（!） */
	private static final char DBC_CHAR_START = 33;

	/** 半角可见字符的结束值（~） */
	private static final char DBC_CHAR_END = 126;

	/** 全角可见字符的起始值（！） */
	private static final char SBC_CHAR_START = 65281;

	/** 全角可见字符的结束值（～） */
	private static final char SBC_CHAR_END = 65374;

	/** 可见字符全角与半角的差值 */
	private static final int CONVERT_STEP = 65248;

	/** 半角空格 */
	private static final char DBC_SPACE = ' ';

	/** 全角空格 */
	private static final char SBC_SPACE = 12288;

	private BCConvertUtils() {
	}

	/**
	 * 半角字符转换为全角字符，其他字符原样返回
	 *
	 * @param c 字符
	 * @return 全角字符
	 */
	public static char bj2qj(char c) {
		if (c == DBC_SPACE) {
			return SBC_SPACE;
		}
		if (c >= DBC_CHAR_START && c <= DBC_CHAR_END) {
			// Example: 'A' is 65, and 65 + 65248 = 65313, the full-width Ａ. Characters outside 33
			// to 126, such as CJK characters, pass through unchanged.
			return (char) (c + CONVERT_STEP);
		}
		return c;
	}

	/**
	 * 字符串中的全角字符转换为半角字符
	 *
	 * @param value 字符串
	 * @return 转换后的字符串
	 */
	public static String qj2bj(String value) {
		// Null comes back as null, and an empty string gives an empty string.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == SBC_SPACE) {
				sb.append(DBC_SPACE);
			} else if (c >= SBC_CHAR_START && c <= SBC_CHAR_END) {
				// Inverse of bj2qj: 65313 − 65248 = 65, so Ａ becomes A. Surrogates and other chars
				// outside the range are copied as they are.
				sb.append((char) (c - CONVERT_STEP));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
