/*
 * Rejects requests whose Referer header matches none of the allowed patterns, answering with code
 * 473 through the response tool. init reads allowEmpty, then builds the allowed list, then the
 * static and exclude lists. doFilter skips static and excluded URLs and leaves the decision to
 * checkReferer.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Referer校验过滤器
 *
 */
public class RefererFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(RefererFilter.class);

	public static final String PREFIX = "ESAPI.RefererFilter.";

	/**
	 * referer为空时，是否允许通过校验
	 */
	public boolean allowEmpty = false;
	
	private List<String> staticList = new ArrayList<>();
	private List<String> excludeUrlList = new ArrayList<>();
	private List<String> refererList = new ArrayList<>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Any exception while reading the property falls back to false, so empty referers are then
		// rejected.
		try {
			allowEmpty = SecurityAPI.securityConfiguration().getBooleanProp(PREFIX + "allowEmpty");
		} catch (Exception e) {
			allowEmpty = false;
		}
		LOGGER.info("是否允许referer为空：{}", allowEmpty);
		initReferer(filterConfig);
		
		staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
		String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		LOGGER.info("RefererFilter 过滤器已加载");
	}
	
	private void initReferer(FilterConfig filterConfig) {
		// Entries from the security configuration come first, and init-parameter entries are
		// appended after them; both are matched the same way.
		refererList = Utils.getConfigListSecurity(PREFIX + "refererUrlList");
		String refererPatterns = filterConfig.getInitParameter(FilterConstant.FILTER_REFERER_URL_LIST);
		if (!Utils.isEmpty(refererPatterns)) {
			refererList.addAll(Utils.toList(refererPatterns));
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String referer = req.getHeader("Referer");

		String url = Utils.getUrl(req.getRequestURI());

		if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
			chain.doFilter(req, response);
			return;
		}

		boolean passed = checkReferer(req);
		if (!passed) {
			LOGGER.warn("referer校验不通过：{}", referer);
			// Nothing further in the chain runs after the rejection response.
			SecurityAPI.responseTool().doHandler(R.failed(473, "非法请求"), req, resp);
			return;
		}
		chain.doFilter(req, resp);
		return;
	}
	
	/**
	 * An empty or missing Referer returns allowEmpty. Otherwise the first pattern for which
	 * Utils.isRefererOf holds accepts it. With an empty allowed list, every non-empty Referer is
	 * rejected.
	 */
	private boolean checkReferer(HttpServletRequest req) {
		String referer = req.getHeader("Referer");
		if (Utils.isEmpty(referer)) {
			return allowEmpty;
		}
		if (!refererList.isEmpty()) {
			for (String ref:refererList) {
				if (Utils.isRefererOf(referer, ref)) {
					return true;
				}
			}
		}
		LOGGER.warn("referer校验不通过：{}", referer);
		return false;
	}
}
