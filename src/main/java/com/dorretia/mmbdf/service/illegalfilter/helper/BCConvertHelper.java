/*
 * Keeps one lazily created instance whose escape set is read from the
 * CommonXssChecker.ESCAPE_CHARACTER configuration entry when it is constructed. doProcess replaces
 * each listed character with BCConvertUtils.bj2qj's output and copies every other character as it
 * is, while recover passes the whole string to BCConvertUtils.qj2bj.
 */
package com.dorretia.mmbdf.service.illegalfilter.helper;

import com.dorretia.mmbdf.service.illegalfilter.checker.CommonXssChecker;
import com.dorretia.mmbdf.service.illegalfilter.helper.api.IXssHelper;
import com.dorretia.mmbdf.service.illegalfilter.utils.BCConvertUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCConvertHelper implements IXssHelper{
	private static final Logger LOGGER = LoggerFactory.getLogger(BCConvertHelper.class);
	private static final String PREFIX = "ESAPI.bcConvertHelper.";
	/**
	 * Volatile so that, under the double-checked locking in getInstance, no thread sees the
	 * reference before the constructor and init have finished.
	 */
	private static volatile IXssHelper singletonInstance;
	private List<Character> escapeCharacter = null;
	
	/**
	 * 获取实例
	 * @return IXssHelper
	 */
	public static IXssHelper getInstance() {
		if (singletonInstance == null) {
			synchronized (BCConvertHelper.class) {
				if (singletonInstance == null) {
					singletonInstance = new BCConvertHelper();
				}
			}
		}
		return singletonInstance;
	}
	private BCConvertHelper(){
		init();
	}
	private void init(){
		// Filled only here, so a later change to the configured characters is never seen, because
		// getInstance builds the instance just once.
		escapeCharacter = new ArrayList<Character>();
		char[] cs =Utils.getConfig(CommonXssChecker.ESCAPE_CHARACTER).toCharArray();
		if(cs!=null && cs.length>0){
			for(char c : cs){
				escapeCharacter.add(Character.valueOf(c));
			}
		}
	}
	/**
	 * 将需转义的特殊字符转换为全角字符
	 * @param value 值
	 * @return 处理后的字符串
	 */
	@Override
	public String doProcess(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for(int i=0;i<value.length();i++){
			char c = value.charAt(i);
			// For an escape set of "<>", "a<b" yields 'a', then bj2qj('<'), then 'b'. A null value
			// fails at value.length() with a NullPointerException.
			if(escapeCharacter.contains(c)){
				sb.append(BCConvertUtils.bj2qj(c));
			}else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	@Override
	public String recover(String value) {
		return BCConvertUtils.qj2bj(value);
	}
}
