/*
 * Checks each request for tampering through SecurityAPI.integrityChecker() and rejects failures
 * with a code-471 response written by the response tool. Static resources, URLs on the
 * init-parameter exclude list and multipart requests pass through unchecked. On rejection the
 * chain is not continued, so no later filter or handler sees the request.
 */
package com.dorretia.mmbdf.service.security.filter;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;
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

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据防篡改校验
 * <br>multipart请求不做校验，校验不通过时响应code=471
 *
 */
public class IntegrityFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntegrityFilter.class);

	public static final String PREFIX = "ESAPI.integrityFilter.";

	/**
	 * Static, so this list is shared by every instance of the filter, and each init call replaces
	 * it with the configured list.
	 */
	private static List<String> staticList = new ArrayList<>();
	private List<String> excludeUrlList = new ArrayList<>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
		String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		LOGGER.info("IntegrityFilter 过滤器已加载");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String url = Utils.getUrl(req.getRequestURI());

		// Commons FileUpload's isMultipartContent treats POST requests whose content type starts
		// with "multipart/" as uploads, so those skip the check.
		if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url) 
				|| ServletFileUpload.isMultipartContent(req)) {
			chain.doFilter(req, response);
			return;
		}
		
		boolean passed = SecurityAPI.integrityChecker().doCommonCheck(req, resp, null);
		if (!passed) {
			LOGGER.warn("完整性校验不通过：{}", url);
			// Writes the failure body and returns without calling the chain.
			SecurityAPI.responseTool().doHandler(R.failed(471, "非法请求"), req, resp);
			return;
		}
		chain.doFilter(req, resp);
		return;
	}
}
