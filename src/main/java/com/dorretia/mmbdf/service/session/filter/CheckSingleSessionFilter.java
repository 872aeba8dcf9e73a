/*
 * Rejects a request when the user-entity tool's checkSessionUser returns false, while static
 * resources and configured excluded URLs pass untouched. init loads the shared static-extension
 * list from configuration and this instance's exclusions from the filter's init parameter.
 * doFilter normalises the request URI with Utils.getUrl and tests it against both lists before
 * calling the check. A failed check ends the chain and writes a failed result with code 479
 * through the response tool, saying the account is logged in elsewhere.
 */
package com.dorretia.mmbdf.service.session.filter;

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
 * 检验单一会话
 */
public class CheckSingleSessionFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckSingleSessionFilter.class);

    public static final String PREFIX = "ESAPI.checkSingleSessionFilter.";

    // 静态资源列表
    private static List<String> staticList = new ArrayList<>();

    // 排除路由列表
    private List<String> excludeUrlList = new ArrayList<>();


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // staticList is replaced on each init while excludeUrlList is only appended to. The static
        // list is shared by every instance; each instance keeps its own exclusions.
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);

        // The init parameter is optional: a missing or empty value leaves the exclusion list
        // empty, so only static resources bypass the check.
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            excludeUrlList.addAll(Utils.toList(exUrl));
        }

        LOGGER.info("CheckSingleSessionFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        String url = Utils.getUrl(req.getRequestURI());

        // 如果是静态资源或者是排除路由则不处理
        if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
            chain.doFilter(req, response);
            return;
        }

        boolean f = SecurityAPI.userEntityTool().checkSessionUser();
        // Returning without calling chain.doFilter stops the request here, so the handler's
        // response is the only output the client gets.
        if (!f) {
            LOGGER.warn("会话单态校验不通过：{}", url);
            SecurityAPI.responseTool().doHandler(R.failed(479, "你的账号已在其他地方登录"), req, resp);
            return;
        }

        chain.doFilter(req, resp);
    }
}
