/*
 * A servlet filter that applies the rich-text XSS checker set to each request that is not static
 * or excluded. init loads the static resource extensions from configuration and appends any
 * excluded URLs from the filter's init parameter. doFilter passes matching URLs straight down the
 * chain and hands every other request to the shared illegal filter tool. When the tool reports
 * failure, it writes a failed result with code 476 and does not continue the chain. Otherwise the
 * request moves on to the next filter.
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
 * 富文本XSS过滤
 */
public class RichTextXssCheckFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RichTextXssCheckFilter.class);
    public static final String PREFIX = "ESAPI.richTextCheckFilter.";

    //用户自定义需要排除的静态文件
    private static List<String> staticList = new ArrayList<>();
    //用户自定义需要排除的url
    private List<String> excludeUrlList = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // staticList is static, so every instance of this filter shares it, and each init
        // overwrites it for all of them.
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            excludeUrlList.addAll(Utils.toList(exUrl));
        }
        LOGGER.info("RichTextXssCheckFilter 过滤器已加载");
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
        // The rich-text checker constant selects which checkers the tool runs.
        boolean passed = SecurityAPI.illegalFilterTool().doProcess(req, resp, FilterConstant.ILLEGAL_CHECKER_RICH_TEXT);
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
