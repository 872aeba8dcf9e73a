/*
 * A servlet filter that applies the common XSS checker set to each request that is not static or
 * excluded. init loads the static resource extensions from configuration and appends any excluded
 * URLs from the filter's init parameter. doFilter passes a URL straight down the chain when either
 * list matches. Otherwise it asks the shared illegal filter tool to process the request and
 * response. If processing fails, it writes a failed result with code 476 and does not call the
 * chain.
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
 * 常规XSS过滤
 */
public class CommonXssCheckFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonXssCheckFilter.class);
    public static final String PREFIX = "ESAPI.commonXssCheckFilter.";

    /**
     * Replaced as a whole in init, so any default content is discarded once configuration is read.
     */
    private List<String> staticList = new ArrayList<>();
    //用户自定义需要排除的url
    private List<String> excludeUrlList = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        //初始化properties
        this.staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            // The URLs are appended to the list, so entries accumulate rather than replace.
            excludeUrlList.addAll(Utils.toList(exUrl));
        }
        LOGGER.info("CommonXssCheckFilter 过滤器已加载");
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
        // The response is passed along with the request, so the tool can act on both before the
        // chain continues.
        boolean passed = SecurityAPI.illegalFilterTool().doProcess(req, resp, FilterConstant.ILLEGAL_CHECKER_COMMON);
        if (!passed) {
            LOGGER.warn("commonXss处理异常：{}", url);
            // Returning here without calling the chain means the target resource never sees the
            // rejected request.
            SecurityAPI.responseTool().doHandler(R.failed(476, "请求参数异常"), req, resp);
            return;
        }
        chain.doFilter(req, resp);
    }

}
