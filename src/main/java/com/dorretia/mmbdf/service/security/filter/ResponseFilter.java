/*
 * Buffers the downstream response, then optionally encrypts it with the session's AES key and
 * signs it before writing it to the real response. doFilter first captures the uid and the key/iv,
 * each only when its flag from the security configuration is on. It then runs the chain against a
 * LocalResponse wrapper and only afterwards decides what to write. Static and excluded URLs get
 * their buffered bytes unchanged. Other URLs are encrypted when a key exists, then digested when a
 * uid exists, with the digest and timestamp sent as headers "b" and "t".
 */
package com.dorretia.mmbdf.service.security.filter;

import com.alibaba.fastjson.JSON;
import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.entity.LocalResponse;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 响应数据加密、签名filter
 *
 */
public class ResponseFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResponseFilter.class);

	public static final String PREFIX = "ESAPI.responseFilter.";
	public static final String ENABLE_ENCRYPT = PREFIX + "enableEncrypt";
	public static final String ENABLE_INTEGRITY = PREFIX + "enableIntegrity";
	public static final String EXCLUDE_URL_LIST = PREFIX + "excludeUrlList";

	private List<String> staticList = new ArrayList<>();
	private List<String> excludeUrlList = new ArrayList<>();
	
	/**
	 *响应数据加密
	 */
	private boolean enableEncrypt = false;
	/**
	 * 完整性校验
	 */
	private boolean enableIntegrity = false;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
		// Unlike the other filters, this exclude list comes from the security configuration key
		// EXCLUDE_URL_LIST, not from a filter init parameter.
		String exUrl = SecurityAPI.securityConfiguration().getStringProp(EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		enableEncrypt = SecurityAPI.securityConfiguration().getBooleanProp(ENABLE_ENCRYPT);
		enableIntegrity = SecurityAPI.securityConfiguration().getBooleanProp(ENABLE_INTEGRITY);
		LOGGER.info("ResponseFilter 过滤器已加载");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String url = Utils.getUrl(req.getRequestURI());
		
		LocalResponse localResponse = new LocalResponse(resp);
		
		/*完整性验签相关变量*/
		String uid = null;
		if (enableIntegrity) {
			// The session uid is preferred; the temporary-login tool's uid is the fallback when
			// the session has none.
			uid = SecurityAPI.sessionTool().getUid();
			if (StringUtils.isEmpty(uid)) {
				uid = SecurityAPI.loginTemporaryTool().getUid();
			}
		}
		/*数据加密相关变量*/
		String key = null;
		String iv = null;
		if (enableEncrypt) {
			key = SecurityAPI.sessionTool().getAesKey();
			iv = SecurityAPI.sessionTool().getAesIv();
		}
		// Downstream output goes into localResponse, not resp, so nothing reaches the client until
		// this filter writes it below.
		chain.doFilter(req, localResponse);
		// A null or empty buffer writes nothing to resp.
		if (localResponse.getData() == null || localResponse.getData().length == 0) {
			return;
		}
		byte[] data = localResponse.getData();
		// The exclusion check comes after the chain, so excluded URLs are still buffered and then
		// copied out as they are.
		if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
			try {
				resp.getOutputStream().write(data);
			} catch (Exception e) {
				LOGGER.info("输出信息失败，url: {}", url, e);
			}
			return;
		}
//		响应数据加密
		if (!Utils.isEmpty(key)) {
			data = encryptData(data, key, iv);
			// 加密失败时不输出明文
			if (data == null) {
				// When encryption fails, a generic failure JSON is written in place of the
				// buffered plaintext.
				resp.getOutputStream().write(JSON.toJSONString(R.failed("服务器异常")).getBytes("utf-8"));
				return;
			}
		}
//		计算摘要
		if (!Utils.isEmpty(uid)) {
			// The digest covers the final bytes, which are encrypted if encryption ran, and is
			// keyed with uid plus timestamp: uid "u1" at 1000 ms gives "u11000".
			String timestamp = System.currentTimeMillis() + "";
			// The headers are set before any body bytes are written, since headers cannot change
			// once output is committed.
			resp.setHeader("b", digestData(data, uid + timestamp));
			resp.setHeader("t", timestamp);
		}
		try {
			resp.getOutputStream().write(data);
		} catch (Exception e) {
			LOGGER.info("输出信息失败，url: {}", url, e);
		}
		return;
	}
	
	/**
	 * Returns the UTF-8 bytes of the encrypted string, or null on any exception, which doFilter
	 * treats as a failure.
	 */
	public byte[] encryptData(byte[] data, String key, String iv) {
		try {
			String encrypted = SecurityAPI.encryptTool().encryptByAes(data, key, iv);
			data = encrypted.getBytes("utf-8");
		} catch (Exception e) {
			LOGGER.error("响应数据加密失败", e);
			return null;
		}
		return data;
	}
	
	/**
	 * Returns "!!" if digesting throws, so the "b" header is still set.
	 */
	public String digestData(byte[] data, String uid) {
		String md5 = "";
		try {
			md5 = SecurityAPI.encryptTool().degist(data, uid);
		} catch (Exception e) {
			LOGGER.error("响应数据签名失败", e);
			md5 = "!!";
		}
		return md5;
	}
}
