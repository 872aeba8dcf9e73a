/*
 * Adds configured response headers to each request whose URL is neither a static resource nor on
 * the filter's exclude list. init loads the static-extension list, then the exclude URLs from the
 * filter's init parameter, and then builds the header table once through initHeaders. doFilter
 * only reads that table. Each entry is a map with "key", "value" and "type", and the type decides
 * whether the header replaces an existing value or is appended.
 */
package com.dorretia.mmbdf.service.security.filter;

import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
 * 自定义http响应头
 * 
 */
public class AddResponseHeaderFilter implements Filter {
	
	/**
	 * Filled only by initHeaders during init, in the order the names appear in the configured
	 * list; doFilter applies the entries in that same order.
	 */
	private List<Map<String, String>> headers = new ArrayList<>();
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AddResponseHeaderFilter.class);
	
	public static final String PREFIX = "ESAPI.addResponseHeaderFilter.";
    /**
	 * 自定义的多个响应头，用HEADERS_SEPARATOR指定的分隔符分隔，例如：X-Content-Type-Options,X-XSS-Protection,Referrer-Policy
	 */
    public static final String HEADERS = PREFIX + "headers";
    /**
     * 使用什么分隔headers指定的响应头，有的响应头的值里也使用英文逗号，例如Content-Security-Policy
     */
    public static final String HEADERS_SEPARATOR = HEADERS + ".separator";
    
    private List<String> staticList = new ArrayList<>();
    private List<String> excludeUrlList = new ArrayList<>();
    
   
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
		String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
		if (!Utils.isEmpty(exUrl)) {
			excludeUrlList.addAll(Utils.toList(exUrl));
		}
		initHeaders();
		LOGGER.info("AddResponseHeaderFilter 过滤器已加载");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		
		String url = Utils.getUrl(req.getRequestURI());
		
		// Static and excluded URLs go straight down the chain with no headers added.
		if(Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
			chain.doFilter(req, response);
			return;
		}
		if (!headers.isEmpty()) {
			for (Map<String, String> map : headers) {
				// "set" replaces any value already present under that name; any other type appends
				// one more value through addHeader.
				if ("set".equalsIgnoreCase(map.get("type"))) {
					resp.setHeader(map.get("key"), map.get("value"));
				} else {
					resp.addHeader(map.get("key"), map.get("value"));
				}
			}
		}
		// The headers are written before the chain runs, while the response is not yet committed.
		chain.doFilter(req, resp);
	}

	
	/**
	 * Throws a RuntimeException from init when the separator is empty, or when a listed header has
	 * no type or a type other than exactly "set" or "add", so a misconfigured filter does not
	 * start.
	 */
	private void initHeaders() {
		String separator = Utils.getConfig(HEADERS_SEPARATOR);
		if (Utils.isEmpty(separator)) {
			throw new RuntimeException("请设置参数" + HEADERS_SEPARATOR + "，不能为空");
		}
		String hs = Utils.getConfig(HEADERS);
		// Pattern.quote makes the separator literal: with separator "|" and headers "X-A|X-B" the
		// split gives ["X-A", "X-B"], instead of "|" acting as regex alternation.
		String[] hsArr = hs.split(Pattern.quote(separator));
		String headerName = null;
		String value = null;
		String type = null;
		Map<String, String> hdMap = null;
		if (hsArr != null && hsArr.length > 0) {
			for(int i=0;i<hsArr.length;i++) {
				headerName = hsArr[i];
				// Empty pieces, as from "X-A||X-B", are skipped rather than rejected.
				if (Utils.isEmpty(headerName)) {
					continue;
				}
				type = Utils.getConfig(PREFIX + headerName + ".type");
				if (Utils.isEmpty(type)) {
					throw new RuntimeException("请设置参数" + PREFIX + headerName + ".type，add或set");
				}
				if (!"set".equals(type) && !"add".equals(type)) {
					throw new RuntimeException("设置参数" + PREFIX + headerName + ".type错误，add或set");
				}
				// The value is read from PREFIX + name + ".value", e.g.
				// "ESAPI.addResponseHeaderFilter.X-A.value".
				value = Utils.getConfig(PREFIX + headerName + ".value");
				hdMap = new HashMap<>(Constant.MAP_INITIAL_SIZE);
				headers.add(hdMap);
				hdMap.put("key", headerName);
				hdMap.put("value", value);
				hdMap.put("type", type);
			}
		} 
	}
}
