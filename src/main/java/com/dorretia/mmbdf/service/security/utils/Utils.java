/*
 * Helpers for the security layer: they read settings from the SecurityAPI configuration, split and
 * join comma lists, normalise and match request URLs, encode byte results and pick the client IP.
 * The config readers differ in failure handling: getConfig wraps and rethrows, while the
 * "Security" variants log and return null, false or an empty list. The URL exclusion mode is read
 * once, when the class loads, and is used by every later isExUrl call.
 */
package com.dorretia.mmbdf.service.security.utils;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.DataType;
import com.dorretia.mmbdf.service.security.constant.RequestConstant;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class Utils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Read once at class load, so a change to this setting needs a restart; any value other than
	 * the ant or equals constants makes isExUrl return false.
	 */
	private static final String EXCLUDE_URL_PATTERN_TYPE =  SecurityAPI.securityConfiguration().getStringProp("ESAPI.params.excludeUrlPatternType");
	
	
	public static List<String> getConfigList(String property){
		String value = SecurityAPI.securityConfiguration().getStringProp(property);
		return toList(value, ",");
	}
	
	/**
	 * Unlike getConfigList, a missing property or a blank value gives an empty list rather than an
	 * exception.
	 */
	public static List<String> getConfigListSecurity(String property){
		try {
			String value = SecurityAPI.securityConfiguration().getStringProp(property);
			if(isEmpty(value)) {
				return new ArrayList<String>();
			}
			return toList(value, ",");
		}catch(Exception e) {
			LOGGER.info("配置参数: {} 不存在", property);
			return new ArrayList<String>();
		}
	}
	
	public static String getConfig(String property) {
		try {
			return SecurityAPI.securityConfiguration().getStringProp(property);
		} catch(Exception e) {
			LOGGER.warn("读取配置失败", e);
			throw new RuntimeException(e); 
		}
	}
	
	public static String getConfigSecurity(String property) {
		try {
			return SecurityAPI.securityConfiguration().getStringProp(property);
		} catch(Exception e) {
			LOGGER.warn("读取配置失败：{}", property);
			return null;
		} 
	}
	
	public static Integer getIntConfigSecurity(String property) {
		try {
			return SecurityAPI.securityConfiguration().getIntProp(property);
		} catch(Exception e) {
			LOGGER.warn("读取配置失败: {}", property);
			return null;
		} 
	}

	/**
	 * An empty or missing value gives false; otherwise Boolean.parseBoolean applies, so only
	 * "true" in any case gives true.
	 */
	public static boolean getBooleanConfigSecurity(String property) {
		String value = getConfigSecurity(property);
		if(isEmpty(value)) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}
	
	
	public static boolean isNull(Object obj) {
		return obj == null;
	}
	
	
	public static boolean isEmpty(String obj) {
		return obj == null || "".equals(obj.trim());
	}
	
	public static String getUrl(String url) {
		if(url == null) {
			return null;
		}
		// Collapses runs of slashes, e.g. "//a///b" becomes "/a/b".
		return url.replaceAll("/+", "/");
	}
	
	public static List<String> toList(String s){
		return toList(s, ",", true);
	}
	
	public static List<String> toList(String s, String separator){
		return toList(s, separator, true);
	}
	
	/**
	 * The separator is a regular expression (String.split), and trailing empty pieces are dropped
	 * by split. With flag true, blank pieces are skipped but kept pieces are not trimmed, so "a,
	 * ,b" gives ["a","b"] and "a, b" gives ["a"," b"].
	 */
	public static List<String> toList(String s, String separator, boolean flag){
		if (s == null || "".equals(s.trim()) ) {
			return new ArrayList<String>();
		} else {
			String[] arr = s.split(separator);
			List<String> list = new ArrayList<String>();
			for(int i=0; i< arr.length; i++) {
				if(flag) {
					if(!StringUtils.isBlank(arr[i])) {
						list.add(arr[i]);
					}
				}else {
					list.add(arr[i]);
				}
			}
			return list;
		}
	}
	
	/**
	 * Example: ["a","b"] gives "a,b"; null or empty gives "".
	 */
	public static String join(List<String> data) {
		if (data == null || data.isEmpty()) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			for(int i=0;i< data.size(); i++) {
				sb.append(data.get(i));
				if(i != data.size() - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
	}
	
	public static boolean isExUrl(List<String> excludeUrl, String url) {
		if(RequestConstant.URL_TYPE_ANT.equals(EXCLUDE_URL_PATTERN_TYPE)) {
			PathMatcher pm = new AntPathMatcher();
			for(String path: excludeUrl) {
				if(pm.match(path, url)) {
					return true;
				}
			}
		} else if(RequestConstant.URL_TYPE_EQUALS.equals(EXCLUDE_URL_PATTERN_TYPE)) {
			for(String path: excludeUrl) {
				if(path.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * referer是否属于配置的地址：以该地址开头，且其后是地址的结束或 / : ? #，不接受以该地址开头的其它主机名
	 */
	public static boolean isRefererOf(String referer, String ref) {
		if (!referer.startsWith(ref)) {
			return false;
		}
		// Example with ref "abc": "abc" and "abc:8080/x" pass, but "abcd" fails because 'd' is not
		// one of "/:?#". A ref ending in "/" already fixes the boundary.
		return referer.length() == ref.length() || ref.endsWith("/") || "/:?#".indexOf(referer.charAt(ref.length())) >= 0;
	}
	
	public static boolean isStaticResource(List<String> staticList, String url) {
		if(staticList == null || staticList.isEmpty()) {
			return false;
		}
		for(String ext: staticList) {
			// Plain suffix test, so ".js" matches "/a/b.js" but not "/a/b.json".
			if(url.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * The cast to T is unchecked, so the caller must expect String for base64, hex and plain, and
	 * byte[] for binary and the default case. If UTF-8 is rejected, the plain case logs the error
	 * and returns null.
	 */
	public static <T> T getData(byte[] result, DataType resultType) {
    	T rtn = null;
    	switch(resultType) {
			case base64: 
				rtn = (T) Base64.getEncoder().encodeToString(result);
				break;
			case hex:
				rtn = (T) Hex.encodeHexString(result);
				break;
			case binary:
				rtn = (T) result;
				break;
			case plain:
				try {
					rtn = (T) new String(result, "UTF-8");
				} catch(UnsupportedEncodingException e) {
					LOGGER.error("不支持的编码格式", e);
				}
				break;
			default: 
				rtn = (T) result;
				break;
			
		}
    	return rtn;
	}
	
	
	/**
	 * 计算客户端IP
	 * 
	 * @param request
	 * @return
	 */
	public static String getClinetIp(HttpServletRequest request) {
		if (request == null) {
			return "unknown";
		}
		String ip = null;
		// The special default value means the socket's remote address is used; any other value
		// names the request header that carries the IP.
		String header = getConfig("ESAPI.params.clientIpHeader");
		if (Constant.DEFAULT.equals(header.toLowerCase())) {
			ip = request.getRemoteAddr();
		} else {
			ip = request.getHeader(header);
		}
		return ip;
	}
	
}
