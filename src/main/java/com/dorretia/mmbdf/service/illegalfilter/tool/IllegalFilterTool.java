/*
 * Filters a request's parameters or JSON body through a chain of named checkers and stores the
 * filtered data back on the request, which these paths cast to LocalRequest. doProcess chooses the
 * path from the HTTP method and Content-Type: parameters go through parseUrlEncoded, and JSON goes
 * through getContentFromBody, parseJson and addJson. The parameter path feeds single values to
 * process, which resolves each checker by name from the ESAPI configuration. Multipart requests
 * pass unfiltered, and false is returned for unsupported content types or an unusable JSON body.
 */
package com.dorretia.mmbdf.service.illegalfilter.tool;

import com.dorretia.mmbdf.service.illegalfilter.checker.api.IIllegalChecker;
import com.dorretia.mmbdf.service.illegalfilter.entity.XssObjectMapper;
import com.dorretia.mmbdf.service.illegalfilter.tool.api.IIllegalFilterTool;
import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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
public class IllegalFilterTool implements IIllegalFilterTool {

	private static final Logger LOGGER = LoggerFactory.getLogger(IllegalFilterTool.class);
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
			synchronized (IllegalFilterTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new IllegalFilterTool();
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
		List<String> checkerList = Utils.toList(checkers);
		String contentType = req.getHeader("Content-Type");
		// The method name is lowercased, so "GET" takes this branch whatever the Content-Type is,
		// and its values are filtered as parameters.
		if ("get".equals(req.getMethod().toLowerCase())) {
			return parseUrlEncoded(req, checkerList);
		}
		// Content-Type is matched by case-sensitive substring. A missing header or one containing
		// "urlencoded" falls through to parseUrlEncoded, "application/json;charset=UTF-8" goes to
		// parseJson, and anything else, such as "text/plain", gets false.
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
			// Each array is copied. Non-empty strings go through process, empty or null strings
			// are kept, a null array stays null, and an empty array becomes an empty list.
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
			// Keys with a null array go into dataMap with a null value but are left out of names.
			// For example, {a:["<x>",""], b:[]} gives a:[process("<x>"),""], b:[] and names [a,
			// b].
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
	
	@SuppressWarnings("unchecked")
	private boolean parseQueryParams(HttpServletRequest req,List<String> checkers){
		Vector<String> names = null ;
		Map<String, List<String>> data = null ;
		Map<String, String[]> parameterMap = req.getParameterMap();
		if(parameterMap!=null){
			names = new Vector<String>();
			data = new HashMap<String, List<String>>(Constant.MAP_INITIAL_SIZE);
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
	private boolean parseJson(HttpServletRequest req,List<String> checkers){
		// A null stream, a read failure or an empty body all yield false before any JSON parsing.
		String content = getContentFromBody(req);
		if(Utils.isEmpty(content)){
			return false;
		}
		try {
			// The body is parsed into a generic object tree and re-serialized by an
			// XssObjectMapper built from the checker names. Any parse, write or cast failure
			// returns false and leaves the body unchanged.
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
		// Reads the whole stream in 1024-byte chunks and decodes it as UTF-8, whatever charset the
		// request declares.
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
			LOGGER.warn("读取输入流失败",e);
			return null;
		} finally {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				LOGGER.warn("关闭流失败");
			}
			// Sits in finally, so a LocalRequest is reset after every read attempt, successful or
			// not, before its bytes are checked.
			if (request instanceof LocalRequest) {
				LocalRequest r = (LocalRequest) request;
				r.reset();
			}
		}
		// Zero bytes returns null, just as a read failure does.
		if (baos.size() == 0) {
			LOGGER.warn("body体为空");
			return null;
		}
		String data = null;
		try {
			data = new String(baos.toByteArray(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("不支持的编码格式",e);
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
		// Checkers run in list order, and each one gets the previous one's output. A name such as
		// " xss" is trimmed and then resolved through the property "ESAPI.xss". A null checker is
		// skipped, and the value passes on unchanged.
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
