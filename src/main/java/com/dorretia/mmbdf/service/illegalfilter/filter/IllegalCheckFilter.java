/*
 * A servlet filter that checks requests with a checker set named in its own "checkers" init
 * parameter. This lets the same class be registered several times with different checkers. init
 * rejects a registration that has no such parameter and loads the static extensions and excluded
 * URLs. doFilter passes static or excluded URLs straight through and sends every other request to
 * the illegal filter tool with that checker string. When the tool reports failure, it writes a
 * failed result with code 476 and stops the chain.
 */
package com.dorretia.mmbdf.service.illegalfilter.filter;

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
 * 非法指令过滤
 */
public class IllegalCheckFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(IllegalCheckFilter.class);
    public static final String PREFIX = "ESAPI.illegalCheckFilter.";

    //用户自定义需要排除的静态文件
    private static List<String> staticList = new ArrayList<>();
    //用户自定义需要排除的url
    private List<String> excludeUrlList = new ArrayList<>();

    /**
     * Set in init, so each registration uses the checkers of its own init parameter.
     */
    private String checker;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Read from the init parameter named "checkers"; this value is passed unchanged to
        // doProcess on each request.
        checker = filterConfig.getInitParameter("checkers");
        if (Utils.isEmpty(checker)) {
            // A missing or empty parameter throws from init, so the filter fails at startup
            // instead of running without checkers.
            throw new RuntimeException(IllegalCheckFilter.class.getSimpleName() + "类，初始化配置参数checker没有配置");
        }
        // staticList is static, so every instance of this filter shares it, and each init
        // overwrites it for all of them.
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            excludeUrlList.addAll(Utils.toList(exUrl));
        }
        LOGGER.info("IllegalCheckFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        String url = Utils.getUrl(req.getRequestURI());
        // A static resource or an excluded URL skips checking entirely.
        if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
            chain.doFilter(req, response);
            return;
        }
        // Unlike the fixed-purpose filters, the checker set comes from this instance's
        // configuration.
        boolean passed = SecurityAPI.illegalFilterTool().doProcess(req, resp, checker);
        if (!passed) {
            LOGGER.warn("rich-Xss处理异常：{}", url);
            // Returning here without calling the chain means the target resource never sees the
            // rejected request.
            SecurityAPI.responseTool().doHandler(R.failed(476, "请求参数异常"), req, resp);
            return;
        }
        chain.doFilter(req, resp);
    }

}
