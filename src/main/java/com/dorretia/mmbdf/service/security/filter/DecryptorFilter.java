/*
 * Runs request decryption through SecurityAPI.decryptorTool() for each request whose URL is
 * neither a static resource nor on the exclude list given as the filter's init parameter. The
 * decryption result only decides whether a warning is logged: the request continues down the chain
 * whether or not decryption passed.
 */
package com.dorretia.mmbdf.service.security.filter;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptorFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DecryptorFilter.class);

	public static final String PREFIX = "ESAPI.decryptorFilter.";

	private List<String> staticList = new ArrayList<>();
	private List<String> excludeUrlList = new ArrayList<>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
		String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		LOGGER.info("DecryptorFilter 过滤器已加载");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.info("DecryptorFilter 拦截");
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String url = Utils.getUrl(req.getRequestURI());

		// Static and excluded URLs skip decryption entirely.
		if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
			chain.doFilter(req, response);
			return;
		}
		// The decryptor receives the request and the response, with null as its third argument,
		// and reports success as a boolean.
		boolean passed = SecurityAPI.decryptorTool().doDecrypt(req, resp, null);
		if (!passed) {
			LOGGER.warn("数据解密异常：{}", url);
		}
		// Reached on both outcomes, so a failed decryption is only logged and never stops the
		// request.
		chain.doFilter(req, resp);
		return;
	}
}
