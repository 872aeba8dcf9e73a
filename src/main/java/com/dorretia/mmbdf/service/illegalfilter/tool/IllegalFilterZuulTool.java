/*
 * Filters request data on a Zuul route. The raw query string of every non-multipart request is
 * parsed, each value is run through the named checkers, and the result is set as the query
 * parameters of Zuul's RequestContext. GET requests stop there. Other methods then filter
 * parameters through parseUrlEncoded or a JSON body through parseJson, both writing back onto the
 * request cast to LocalRequest. process chains the checkers, resolving each by name from the ESAPI
 * configuration.
 */
package com.dorretia.mmbdf.service.illegalfilter.tool;

import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.illegalfilter.entity.XssObjectMapper;
import com.dorretia.mmbdf.service.illegalfilter.tool.api.IIllegalFilterTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.netflix.zuul.context.RequestContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.util.ObjFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 拦截器工具.
 */
public class IllegalFilterZuulTool implements IIllegalFilterTool {

	private static final Logger LOGGER = LoggerFactory.getLogger(IllegalFilterZuulTool.class);
	// 配置文件前缀
	public static final String PREFIX = "ESAPI.illegalFilterTool.";
	// 单例
	private static volatile IIllegalFilterTool singletonInstance;

	/**
	 * 获取实例
	 * 
	 * @return IIllegalFilterTool
	 */
	public static IIllegalFilterTool getInstance() {
		if (singletonInstance == null) {
			synchronized (IllegalFilterZuulTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new IllegalFilterZuulTool();
				}
			}
		}
		return singletonInstance;
	}

	@Override
	public boolean doProcess(HttpServletRequest req, HttpServletResponse response, String checkers) {
		// A null or empty checker string throws, so the method never returns when no checker is
		// named.
		if (Utils.isEmpty(checkers)) {
			throw new RuntimeException("过滤类型为空！");
		}
		//文件上传不进行过滤，直接放行
		if(ServletFileUpload.isMultipartContent(req)){
			LOGGER.info("文件上传不进行数据过滤！");
			return true;
		}
		// The query pass below runs before any method or Content-Type check, so non-GET requests
		// with a supported Content-Type are filtered twice: once from the query string into the
		// Zuul context, and once from getParameterMap or the body.
		List<String> checkerList = Utils.toList(checkers);
		//无论请求类型是什么，都需要将查询参数进行判断过滤
		parseRequestQueryParams(req, checkerList);
		String contentType = req.getHeader("Content-Type");
		// The lowercased method means "GET" matches here, and getParameterMap is never filtered
		// for it.
		if ("get".equals(req.getMethod().toLowerCase())) {
			//当请求类型是get的时候，所有的查询参数已在parseRequestQueryParams进行了过滤，直接跳过
			return true;
		}
		// Content-Type is matched by case-sensitive substring. A missing header or one containing
		// "urlencoded" goes to parseUrlEncoded, a header containing "json" goes to parseJson, and
		// any other value returns false even though the query parameters were already stored.
		if(!(Utils.isEmpty(contentType) || contentType.contains("urlencoded"))){
			// 如果类型不是url_encode类型，json类型解析body体，其他类型直接返回false
			if (contentType.contains("json")) {
				return parseJson(req, checkerList);
			}
			LOGGER.error("数据提交格式不正确");
			return false;
		}
		return parseUrlEncoded(req,checkerList);
	}
	
	@SuppressWarnings("unchecked")
	private boolean parseUrlEncoded(HttpServletRequest req,List<String> checkers){
		Vector<String> names = null ;
		Map<String, List<String>> data = null ;
		Map<String, String[]> parameterMap = req.getParameterMap();
		if(parameterMap!=null){
			names = new Vector<String>();
			data = new HashMap<String, List<String>>(Constant.MAP_INITIAL_SIZE);
			// Non-empty strings go through process, empty or null strings are kept, a null array
			// stays null, and an empty array becomes an empty list.
			for(Map.Entry<String, String[]> en : parameterMap.entrySet()){
				String[] value = en.getValue();
				if(value != null && value.length > 0 ){
					List<String> valList = new ArrayList<String>();
					for(String val : value){
						if(Utils.isEmpty(val)){
							valList.add(val);
						}else {
							valList.add(process(val, checkers));
						}
					}
					data.put(en.getKey(), valList);
				}else if(value == null){
					data.put(en.getKey(), null);
				}else if(value != null && value.length==0){
					data.put(en.getKey(), new ArrayList<String>());
				}
			}
			Map<String,String[]> dataMap = new HashMap<String,String[]>(Constant.MAP_INITIAL_SIZE);
			// Keys with a null array reach dataMap as null but are left out of names.
			for(Map.Entry<String, List<String>> p : data.entrySet()){
				if(p.getValue()==null){
					dataMap.put(p.getKey(), null);
				}else {
					dataMap.put(p.getKey(), p.getValue().toArray(new String[0]));
					names.add(p.getKey());
				}
			}
			((LocalRequest) req).setParams(names, dataMap);
		}else {
			LOGGER.info("没有参数");
			((LocalRequest) req).setParams(null, null);
		}
		return true;
	}
	/**
	 * 解析请求的查询参数，将处理后的参数会被ZUUL转发到下游服务
	 * @param req 请求
	 * @param checkers 检查器名称
	 * @return 始终返回true
	 */
	private boolean parseRequestQueryParams(HttpServletRequest req,List<String> checkers){
		// Values come from the raw query string rather than getParameterMap, so form fields in a
		// POST body are not part of this pass.
		Map<String, List<String>> params = getRequestQueryParams(req.getQueryString());
		RequestContext rct = RequestContext.getCurrentContext();
		//将请求体标记为chunked
		rct.setChunkedRequestBody();
		// With no query string, params is null and nothing is set, although the chunked flag above
		// is already set.
		if(params!=null && params.size()>0){
			for(Map.Entry<String, List<String>> en : params.entrySet()){
				List<String> pList = new ArrayList<String>();
				if(en.getValue()!=null && en.getValue().size()>0){
					for(String p : en.getValue()){
						// Unlike the parameter path, empty strings also go through process here,
						// for example the "" stored for a bare key.
						pList.add(process(p, checkers));
					}
					// A put on an existing key only replaces its value, so it does not disturb the
					// entrySet iteration. An entry with an empty list keeps its original list.
					params.put(en.getKey(), pList);
				}
			}
			rct.setRequestQueryParams(params);
			// Filtered values are logged at debug level only.
			LOGGER.debug("get请求参数{}",params);
		}
		return true;
	}
	
	/*
	 * 获取请求参数
	 */
	private Map<String,List<String>> getRequestQueryParams(String body){
		// A missing or empty query string gives null rather than an empty map.
		if(Utils.isEmpty(body)){
			return null;
		}
		Map<String,List<String>> parameterMap = new HashMap<String,List<String>>(Constant.MAP_INITIAL_SIZE);
		Vector<String> names = new Vector<String>();
		// Splitting on raw '&' and '=' happens before decoding, so %26 stays inside a value, and
		// keys are never decoded. For example, "a=1&a=%3C&b" gives a:["1","<"] and b:[""].
		String[] arr = body.split("&");
		for (int i=0;i<arr.length;i++) {
			// Splits at the first "=" only, so "a=b=c" keeps "b=c" as the value.
			String[] array = arr[i].split("=", 2);
			if (array.length > 1) {
				String key = array[0];
				names.add(key);
				List<String> values = parameterMap.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					parameterMap.put(key, values);
				}
				try {
					values.add(URLDecoder.decode(array[1],"utf-8"));
				} catch (Exception e) {
					LOGGER.error("不支持的编码格式",e);
				}
			}
			// An empty segment, as in "a=1&&b=2", also lands here and becomes key "" with value
			// "".
			if(array.length  ==1){
				String key = array[0];
				names.add(key);
				List<String> values = parameterMap.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					parameterMap.put(key, values);
				}
				values.add("");
			}
		}
		return parameterMap;
	}
	private boolean parseJson(HttpServletRequest req,List<String> checkers){
		// A null stream, a read failure or an empty body yields false before any JSON parsing.
		String content = getContentFromBody(req);
		if(Utils.isEmpty(content)){
			return false;
		}
		try {
			// The parsed tree is re-serialized by an XssObjectMapper built from the checker names.
			// Any parse, write or cast failure returns false, and the body stays unchanged.
			Object params = JsonUtils.json2Obj(content, Object.class);
			XssObjectMapper xom = new XssObjectMapper(checkers);
			String data = xom.writeValueAsString(params);
			addJson(data,(LocalRequest) req);
		} catch (Exception e) {
			LOGGER.error("解析数据失败",e);
			return false;
		}
		return true;
	}
	/**
	 * 读取request中body体的内容
	 * 
	 * @param request
	 *            请求
	 * @return body体内容
	 */
	private String getContentFromBody(HttpServletRequest request) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = request.getInputStream();
			if (is == null) {
				LOGGER.warn("输入流为空");
				return null;
			}
			byte[] bt = new byte[1024];
			int len = -1;
			while ((len = is.read(bt)) != -1) {
				baos.write(bt, 0, len);
			}
		} catch (IOException e) {
			LOGGER.warn("读取输入流失败");
			return null;
		} finally {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				LOGGER.warn("关闭流失败");
			}
			// Runs in finally, so a LocalRequest is reset after every read attempt, successful or
			// not.
			if (request instanceof LocalRequest) {
				LocalRequest r = (LocalRequest) request;
				r.reset();
			}
		}
		if (baos.size() == 0) {
			LOGGER.warn("body体为空");
			return null;
		}
		String data = null;
		try {
			// Always decoded as UTF-8, whatever charset the request declares.
			data = new String(baos.toByteArray(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("不支持的编码格式");
			return null;
		}
		return data;
	}
	private void addJson(String body, LocalRequest request) throws UnsupportedEncodingException {
		// 将处理后的数据放入body体中
		if (!Utils.isEmpty(body)) {
			request.setBody(body.getBytes("utf-8"));
		}
	}

	/**
	 * 处理. 根据配置文件中 ESAPI.+检查器名称 的配置找到对应的检查器实例<br>
	 * 然后依次用这些实例处理字符串
	 * 
	 * @param value
	 *            字符串
	 * @param checkers
	 *            检查器名称
	 * @return 处理后的字符串
	 */
	private String process(String value, List<String> checkers) {
		// Checkers run in list order, each on the previous output. A trimmed name such as "xss" is
		// resolved through the property "ESAPI.xss", and a null checker is skipped.
		for(String t : checkers){
			t = t.trim();
			IIllegalChecker checker = ObjFactory.make(
					ESAPI.securityConfiguration()
							.getStringProp("ESAPI." + t), t);
			if (checker == null) {
				continue;
			}
			value = checker.doCheck(value);
		}
		return value;
	}
}
