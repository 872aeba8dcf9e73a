/*
 * Keeps one lazily created instance whose escape set is fixed from the
 * CommonXssChecker.ESCAPE_CHARACTER configuration entry at construction. doProcess replaces each
 * listed character with the HTML encoding that SecurityAPI's encoder returns for that one
 * character, and recover HTML-decodes the whole string with the same encoder.
 */
package com.dorretia.mmbdf.service.illegalfilter.helper;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.illegalfilter.checker.CommonXssChecker;
import com.dorretia.mmbdf.service.illegalfilter.helper.api.IXssHelper;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsapiConvertHelper implements IXssHelper{
	private static final Logger LOGGER = LoggerFactory.getLogger(EsapiConvertHelper.class);
	private static final String PREFIX = "ESAPI.esapiConvertHelper.";
	/**
	 * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
	 */
	private static volatile IXssHelper singletonInstance;
	private List<Character> escapeCharacter = null;
	
	/**
	 * 获取实例
	 * @return IXssHelper
	 */
	public static IXssHelper getInstance() {
		if (singletonInstance == null) {
			synchronized (EsapiConvertHelper.class) {
				if (singletonInstance == null) {
					singletonInstance = new EsapiConvertHelper();
				}
			}
		}
		return singletonInstance;
	}
	private EsapiConvertHelper(){
		init();
	}
	private void init(){
		// Built once per instance, and only one instance ever exists, so the configuration is read
		// a single time.
		escapeCharacter = new ArrayList<Character>();
		char[] cs =Utils.getConfig(CommonXssChecker.ESCAPE_CHARACTER).toCharArray();
		if(cs!=null && cs.length>0){
			for(char c : cs){
				escapeCharacter.add(Character.valueOf(c));
			}
		}
	}
	/**
	 * 处理encodeForHtml的特殊字符
	 * @param value 值
	 * @return 处理后的字符串
	 */
	@Override
	public String doProcess(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			if(escapeCharacter.contains(c)){
				// Encoding one character at a time leaves every unlisted character raw. With '<'
				// listed and '&' not, "<&" becomes the encoding of "<" followed by a plain '&'.
				sb.append(SecurityAPI.encoder().encodeForHTML(String.valueOf(c)));
			}else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	@Override
	public String recover(String value) {
		return SecurityAPI.encoder().decodeForHTML(value);
	}
}
