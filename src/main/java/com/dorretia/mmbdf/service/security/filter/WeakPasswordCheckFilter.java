/*
 * Blocks users whom the session tool flags as having a weak password, answering with code 4010 and
 * a message telling them to change the password first. Static resources and URLs on the
 * init-parameter exclude list pass through, so any endpoint listed there, such as a
 * password-change endpoint, stays reachable. Users who are not flagged continue down the chain.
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
 * 判断当前用户是否为弱密码用户，如果是，只允许访问修改密码相关接口
 * <p>登录之后从会话中获取该标识</p>
 *
 */
public class WeakPasswordCheckFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(WeakPasswordCheckFilter.class);

	public static final String PREFIX = "ESAPI.weakPasswordCheckFilter.";

	private List<String> staticList = new ArrayList<>();
	private List<String> excludeUrlList = new ArrayList<>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Uses getConfigListSecurity for the static extensions, where the other filters use
		// getConfigList.
		staticList = Utils.getConfigListSecurity(FilterConstant.STATIC_RESOURCE_EXT);
		String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		LOGGER.info("ResponseFilter 过滤器已加载");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String url = Utils.getUrl(req.getRequestURI());

		if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
			chain.doFilter(req, response);
			return;
		}
		// The flag is read from the session on every request, not cached at init.
		boolean weak = SecurityAPI.sessionTool().isWeakPassword();
		if (weak) {
			LOGGER.info("弱密码检测不通过，请先修改密码");
			// Returns after the response is written, so the chain is not continued for a flagged
			// user.
			SecurityAPI.responseTool().doHandler(R.failed(4010, "请先修改密码"), req, resp);
			return;
		}
		chain.doFilter(req, resp);
		return;
	}
}
