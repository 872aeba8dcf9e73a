/*
 * Checks that a request's signature header matches a digest the server rebuilds from the request's
 * timestamp, nonce, URL path, selected headers and content. doCommonCheck sends GET, form-encoded
 * and untyped requests to the parameter check and JSON requests to the body check.
 * doMultipartCheck needs a Spring multipart request and runs the file check, then the parameter
 * check. Each check joins t, u, path, header values and content with no delimiter and passes the
 * string to checkDigest, which prefixes the session uid before comparing. One lazily built
 * instance holds the configured header list and separator for every request.
 */
package com.dorretia.mmbdf.service.security.checker;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.checker.api.IIntegrityChecker;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * 报文完整性校验
 */
public class IntegrityChecker implements IIntegrityChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntegrityChecker.class);

	/**
	 * Configuration keys are read once, in the constructor, so later config changes are not seen
	 * by the cached instance.
	 */
	private static final String PREFIX = "ESAPI.integrityChecker.";
	private static final String HEADERS = PREFIX + "headers";
	private static final String SEPARATOR = PREFIX + "separator";
	private static final String INCLINE = "/";
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile IIntegrityChecker singletonInstance = null;

	private static final String SIGN_HEADER = "b";
	private static final String SIGN_HEADERD = "d";
	private static final String HEADER_TIME = "t"; //时间
	private static final String HEADER_UUID = "u"; //唯一标识符

	/**
	 * Names of request headers whose values join the signed data, in this configured order; shared
	 * by all requests through the singleton.
	 */
	List<String> headers = null;
	/**
	 * The "," default is replaced by the configured value in the constructor.
	 */
	String separator = ",";

	private IntegrityChecker() {
		this.headers = Utils.getConfigList(HEADERS);
		this.separator = Utils.getConfig(SEPARATOR);
	}

	public static IIntegrityChecker getInstance() {

		if (singletonInstance == null) {
			synchronized (IntegrityChecker.class) {
				if (singletonInstance == null) {
					singletonInstance = new IntegrityChecker();
				}
			}
		}
		return singletonInstance;
	}

	@Override
	public boolean doCommonCheck(HttpServletRequest request, HttpServletResponse response, Object params) {
		long t = System.currentTimeMillis();
		LOGGER.info("完整性校验开始：{}", new Date(t));
		boolean flag = false;
		try {
			String contentType = request.getHeader("content-type");
			// GET is matched case-insensitively on the method, and its parameters are signed
			// whatever the content type.
			if ("get".equals(request.getMethod().toLowerCase())) {
				flag = checkValueMap(request);
			} else if (Utils.isEmpty(contentType) || contentType.contains("urlencoded")) {
				flag = checkValueMap(request);
			} else if (contentType.contains("json")) {
				flag = checkBody(request);
			} else {
				LOGGER.error("请求类型不正确");
			}
		} catch (Exception e) {
			LOGGER.error("完整性校验失败", e);
		}

		LOGGER.info("完整性校验结束：结果：{}， 时间: {}, 耗时：{} 毫秒", flag, new Date(), System.currentTimeMillis() - t);
		return flag;
	}

	@Override
	public boolean doMultipartCheck(HttpServletRequest request, HttpServletResponse response, Object params) {
		long t = System.currentTimeMillis();
		LOGGER.info("完整性校验开始：{}", new Date(t));
		boolean flag = false;
		try {
			// Any other request type leaves flag false, so non-multipart requests always fail this
			// check.
			if (request instanceof StandardMultipartHttpServletRequest) {
				flag = checkMultipartFile((StandardMultipartHttpServletRequest) request);
				// Both signatures must pass: the file signature in header d first, then the
				// parameter signature in header b.
				if (flag) {
					flag = checkValueMap(request);
				}
			}
		} catch (Exception e) {
			LOGGER.error("完整性校验失败", e);
		}

		LOGGER.info("完整性校验结束：结果：{}， 时间: {}, 耗时：{} 毫秒", flag, new Date(), System.currentTimeMillis() - t);
		return flag;
	}

	/***
	 *************************  通用校验(get / x-www-form-urlencoded)     ************************
	 ***/

	private boolean checkValueMap(HttpServletRequest request) {
		// Header b carries the client's signature; t and u are the same timestamp and nonce
		// headers used by the replay check.
		String b = request.getHeader(SIGN_HEADER);
		if(Utils.isEmpty(b)){
			LOGGER.warn("头部信息为空：, b: 【{}】", b);
			return false;
		}
		String t = request.getHeader(HEADER_TIME);
		if(Utils.isEmpty(t)){
			LOGGER.warn("头部信息为空：, t: 【{}】", t);
			return false;
		}
		String u = request.getHeader(HEADER_UUID);
		if(Utils.isEmpty(u)){
			LOGGER.warn("头部信息为空：, u: 【{}】", u);
			return false;
		}
		String content = getContentFromParameterMap(request);
		// Unlike the file and body checks, empty parameters only log a warning here; the digest is
		// still checked over the remaining parts.
		if (content == null || content.length() == 0) {
			LOGGER.warn("获取参数为空");
		}
		StringBuffer data = new StringBuffer();
		// The parts are concatenated with no delimiter, so the client must build its string in
		// exactly this order: time, nonce, path, header values, content.
		data.append(t).append(u).append(handleUrl(request)).append(getHeaderValues(request)).append(content);
		return checkDigest(data.toString(), b, request);
	}

	/**
	 * 获取请求参数内容
	 *
	 * @return
	 */
	private String getContentFromParameterMap(HttpServletRequest request) {
		// No parameters at all yields "", which the caller only logs.
		Map<String, String[]> valueMap = request.getParameterMap();
		if (valueMap == null || valueMap.size() == 0) {
			return "";
		}
		Set<String> set = valueMap.keySet();
		List<String> list = new ArrayList<String>(set);
		// Keys are sorted in descending order, so for keys a and b the values of b come first.
		list.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}

		});
		StringBuffer sb = new StringBuffer();
		try {
			for (String field : list) {
				String[] values = valueMap.get(field);
				if (values != null && values.length > 0) {
					for (int i = 0; i < values.length; i++) {
						// Every value, including each repeated value of one key, is prefixed with
						// the separator, and a null value counts as an empty string; keys are not
						// included.
						sb.append(separator).append(values[i] == null ? "" : values[i]);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("获取参数失败");
			return null;
		}
		if (sb.length() == 0) {
			LOGGER.warn("获取参数为空");
			return null;
		}
		// Drops the first character, where the leading separator sits; with separator "," and
		// b=[2], a=[1,3] the buffer ",2,1,3" becomes "2,1,3".
		return sb.toString().substring(1);
	}

	/**
	 * 表单提交(文件)方式校验
	 *
	 * @param smrequest
	 * @return
	 */
	protected boolean checkMultipartFile(StandardMultipartHttpServletRequest smrequest) {
		// The file signature travels in its own header d, separate from the parameter signature in
		// b.
		String d = smrequest.getHeader(SIGN_HEADERD);
		if(Utils.isEmpty(d)){
			LOGGER.warn("头部信息为空： d: 【{}】", d);
			return false;
		}
		String t = smrequest.getHeader(HEADER_TIME);
		if(Utils.isEmpty(t)){
			LOGGER.warn("头部信息为空：, t: 【{}】", t);
			return false;
		}
		String u = smrequest.getHeader(HEADER_UUID);
		if(Utils.isEmpty(u)){
			LOGGER.warn("头部信息为空：, u: 【{}】", u);
			return false;
		}
		// No uploaded files gives null here and fails the check, so a multipart request must carry
		// at least one file.
		String content = getContentFromMultipartFile(smrequest);
		if (content == null || content.length() == 0) {
			LOGGER.warn("获取参数为空");
			return false;
		}
		StringBuffer data = new StringBuffer();
		data.append(t).append(u).append(handleUrl(smrequest)).append(getHeaderValues(smrequest)).append(content);
		return checkDigest(data.toString(), d, smrequest);
	}

	/**
	 * 获取表单数据
	 *
	 * @param request
	 * @return
	 */
	private String getContentFromMultipartFile(HttpServletRequest request) {
		StandardMultipartHttpServletRequest smrequest = (StandardMultipartHttpServletRequest) request;
		StringBuffer sb = new StringBuffer();
		MultiValueMap<String, MultipartFile> mvm = smrequest.getMultiFileMap();
		List<String> list = new ArrayList<String>(mvm.keySet());
		// Same descending key order as the parameter map.
		list.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}

		});
		try {
			for (String file : list) {
				List<MultipartFile> mf = mvm.get(file);
				for (MultipartFile m : mf) {
					// Only each file's original name and byte size are signed, not its contents;
					// for a file x.png of 10 bytes with separator "," this adds ",x.png,10".
					sb.append(separator).append(m.getOriginalFilename()).append(separator).append(m.getSize());
				}
			}
		} catch (Exception e) {
			LOGGER.warn("获取参数失败");
			return null;
		}
		if (sb.length() == 0) {
			LOGGER.warn("获取参数为空");
			return null;
		}
		return sb.toString().substring(1);
	}

	/**
	 * body(json)方式校验
	 *
	 * @param request
	 * @return
	 */
	private boolean checkBody(HttpServletRequest request) {
		String b = request.getHeader(SIGN_HEADER);
		if(Utils.isEmpty(b)){
			LOGGER.warn("头部信息为空：b: 【{}】", b);
			return false;
		}

		String t = request.getHeader(HEADER_TIME);
		if(Utils.isEmpty(t)){
			LOGGER.warn("头部信息为空：, t: 【{}】", t);
			return false;
		}

		String u = request.getHeader(HEADER_UUID);
		if(Utils.isEmpty(u)){
			LOGGER.warn("头部信息为空：, u: 【{}】", u);
			return false;
		}
		// The body is signed as the raw UTF-8 text, so any change to whitespace or field order in
		// the JSON changes the digest.
		String content = getContentFromBody(null, request);
		if (content == null || content.length() == 0) {
			LOGGER.warn("获取参数为空");
			return false;
		}
		StringBuffer data = new StringBuffer();
		data.append(t).append(u).append(handleUrl(request)).append(getHeaderValues(request)).append(content);
		return checkDigest(data.toString(), b, request);
	}

	/***
	 *************************  common method     ************************
	 ***/

	/**
	 * 获取URL的path部分
	 *
	 * @param request
	 * @return
	 */
	private String handleUrl(HttpServletRequest request) {
		// At most one trailing slash is removed after Utils.getUrl, so a path ending in "/" signs
		// as if it had none.
		String url = Utils.getUrl(request.getRequestURI());
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * 取配置指定头部信息字段内容
	 *
	 * @param req
	 * @return
	 */
	private String getHeaderValues(HttpServletRequest req) {
		// With no configured headers this part contributes nothing to the signed string.
		if (headers == null || headers.isEmpty()) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		String headValue = null;
		// Headers absent from the request are skipped rather than left as empty slots; with
		// headers [h1, h2] and only h2="v" present the result is "v".
		for (String head : this.headers) {
			headValue = req.getHeader(head);
			if (!Utils.isEmpty(headValue)) {
				sb.append(separator).append(headValue);
			}
		}
		// No configured header on the request gives "", the same as no headers configured.
		return sb.length() == 0 ? "" : sb.substring(1);
	}


	/**
	 * 读取请求的输入流内容
	 *
	 * @param header    请求header
	 * @param request   请求
	 * @return body内容
	 */
	private String getContentFromBody(String header, HttpServletRequest request) {
		// The whole body is buffered in memory before decoding.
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
			// Reads in 1024-byte chunks until end of stream.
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
			// reset() is called on a LocalRequest in the finally block, whether reading succeeded
			// or not.
			if (request instanceof LocalRequest) {
				LocalRequest r = (LocalRequest) request;
				r.reset();
			}
		}

		// An empty body returns null, which makes checkBody fail.
		if (baos.size() == 0) {
			LOGGER.warn("body体为空");
			return null;
		}

		String data = null;
		try {
			data = new String(baos.toByteArray(), "utf-8");
			return data;
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("不支持的编码格式");
			return null;
		}
	}

	/**
	 * Public entry point that every check above ends in; the signed value is always the session
	 * uid followed by the assembled data.
	 */
	public boolean checkDigest(String data, String digest, HttpServletRequest request) {
		// Without a uid in the session no digest can be checked, so the request fails.
		String uid = SecurityAPI.sessionTool().getUid();
		if(Utils.isEmpty(uid)){
			LOGGER.warn("uid为空");
			return false;
		}

		try {
			// The server-side digest is computed here only for logging; the comparison below
			// computes it again.
			LOGGER.info("server: 原始值：【{}】, digest: 【{}】", data, SecurityAPI.encryptTool().degist((uid + data)));
			LOGGER.info("client: digest: {}", digest);

			// Any exception from the encrypt tool is caught below and treated as a mismatch.
			return SecurityAPI.encryptTool().checkDegist(uid + data, digest);
		} catch (Exception e) {
			LOGGER.warn("摘要校验失败", e);
			return false;
		}
	}
}
