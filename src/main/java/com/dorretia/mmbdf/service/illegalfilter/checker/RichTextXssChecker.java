/*
 * Strips dangerous markup from rich text using three configured lists: tag names whose elements
 * are removed, attribute names whose tags lose their attributes, and script protocol names handled
 * the same way. doCheck runs removeTag, removeAttitude and removeScript in that order, repeating
 * each one until a pass changes nothing, and then deletes eval(...) and expression(...) calls
 * once. Each list entry is inserted into a regex without quoting, so it is read as a pattern.
 * recover cannot undo any of this and returns its input.
 */
package com.dorretia.mmbdf.service.illegalfilter.checker;

import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 富文本非法特征过滤处理器 功能说明：针对富文本内容进行处理 包含重要脚本自动过滤，重要标签清理，重要标签属性清理
 *
 */
public class RichTextXssChecker implements IIllegalChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(RichTextXssChecker.class);

	/**
	 * 配置前缀
	 */
	private static final String PREFIX = "ESAPI.richTextXssChecker.";

	/**
	 * 标签名列表
	 */
	private static final String TAG_PATTERN_LIST = PREFIX + "tagPatternList";

	/**
	 * 脚本协议名列表
	 */
	private static final String SCRIPT_PATTERN_LIST = PREFIX + "scriptPatternList";

	/**
	 * 需清理的属性名列表
	 */
	private static final String ATTRIBUTE_PATTERN_LIST = PREFIX + "attributePatternList";
	/**
	 * style属性脚本过滤
	 */
	private static final Pattern SCRIPTEVALPATTERN = Pattern.compile("eval\\s*\\((.*?)\\)",
			Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	private static final Pattern SCRIPTEXPRESSIONPATTERN = Pattern.compile("expression\\s*\\((.*?)\\)",
			Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	private volatile static IIllegalChecker singletonInstance = null;

	/**
	 * Only init assigns these lists, and init is called only from the constructor, so the
	 * singleton keeps the lists it loaded first.
	 */
	private List<String> tagPatternList = null;
	private List<String> attributePatternList = null;
	private List<String> scriptPatternList = null;

	private RichTextXssChecker() {
		init();
	}

	public static IIllegalChecker getInstance() {
		if (singletonInstance == null) {
			synchronized (RichTextXssChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new RichTextXssChecker();
				}
			}
		}
		return singletonInstance;
	}

	/**
	 * 加载配置项
	 */
	private void init() {
		tagPatternList = Utils.getConfigList(TAG_PATTERN_LIST);
		scriptPatternList = Utils.getConfigList(SCRIPT_PATTERN_LIST);
		attributePatternList = Utils.getConfigList(ATTRIBUTE_PATTERN_LIST);
	}

	/**
	 * 数据处理
	 */
	@Override
	public String doCheck(String value) {
		// Null or whitespace-only input is returned as given, whitespace included.
		if (value == null || "".equals(value.trim())) {
			return value;
		}
		// 删除零宽空格
		value = value.replaceAll("\u200B", "");
		boolean f = false;
		String oldValue = value;

		// Repeating each step until the value stops changing catches text that a removal joins
		// into a new match.
		while (!f) {
			value = removeTag(value);
			f = value.equals(oldValue);
			oldValue = value;
		}
		f = false;
		oldValue = value;
		while (!f) {
			value = removeAttitude(value);
			f = value.equals(oldValue);
			oldValue = value;
		}

		f = false;
		oldValue = value;
		while (!f) {
			value = removeScript(value);
			f = value.equals(oldValue);
			oldValue = value;
		}
		// style特殊处理
		value = SCRIPTEVALPATTERN.matcher(value).replaceAll("");
		value = SCRIPTEXPRESSIONPATTERN.matcher(value).replaceAll("");
		return value;
	}

	/**
	 * 标签清理
	 *
	 * @param value
	 * @return
	 */
	private String removeTag(String value) {
		Pattern scriptPattern = null;
		StringBuffer sb = new StringBuffer();
		// For each tag three passes run: whole elements with their content, then stray closing
		// tags, then stray opening tags. With tag script, <script>x</script>ab becomes ab, and a
		// lone <script src=y> is removed too.
		for (String tagName : tagPatternList) {
			sb.setLength(0);
			sb.append("<").append(tagName).append("(.*?)>");
			sb.append("(.*?)");
			sb.append("</").append(tagName).append(">");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			value = scriptPattern.matcher(value).replaceAll("");

			sb.setLength(0);
			sb.append("</").append(tagName).append(">");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			value = scriptPattern.matcher(value).replaceAll("");

			sb.setLength(0);
			sb.append("<").append(tagName).append("(.*?)>");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			value = scriptPattern.matcher(value).replaceAll("");
		}
		return value;
	}

	/**
	 * 清理标签中过滤属性
	 *
	 * @param value
	 * @return
	 */
	private String removeAttitude(String value) {

		Pattern scriptPattern = null;
		StringBuffer v = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		for (String attributeName : attributePatternList) {
			sb.setLength(0);
			// The match covers the whole opening tag and is rebuilt from the tag name and its
			// closing > or />, so every attribute of that tag is dropped, not only the named one.
			// With attribute onclick, <img src=a onclick=x> becomes <img>.
			sb.append("<(\\w[^>\\s<]*)(\\s+[^><]*)?\\s+").append(attributeName).append("\\s*=\\s*([^><]*?)(>|/>)");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher m = scriptPattern.matcher(value);

			while (m.find()) {
				String tag = m.group(1);
				m.appendReplacement(v, Matcher.quoteReplacement("<" + tag + m.group(4)));
			}
			m.appendTail(v);
			value = v.toString();
			v.setLength(0);
		}
		return value;
	}

	/**
	 * 脚本过滤
	 *
	 * @param value
	 * @return
	 */
	private String removeScript(String value) {

		Pattern scriptPattern = null;
		StringBuffer v = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		for (String scriptName : scriptPatternList) {
			sb.setLength(0);
			// No whitespace is required before the protocol name, so it is found anywhere inside
			// the tag. With protocol javascript, <a href=javascript:go()> becomes <a>.
			sb.append("<(\\w[^>\\s<]*)(\\s+[^><]*)?").append(scriptName).append(":").append("([^><]*?)(>|/>)");
			scriptPattern = Pattern.compile(sb.toString(), Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			Matcher m = scriptPattern.matcher(value);

			while (m.find()) {
				String tag = m.group(1);
				m.appendReplacement(v, Matcher.quoteReplacement("<" + tag + m.group(4)));
			}
			m.appendTail(v);
			value = v.toString();
			v.setLength(0);
		}
		return value;
	}

	@Override
	public String recover(String params) {
		LOGGER.warn("不支持数据恢复");
		return params;
	}

}
