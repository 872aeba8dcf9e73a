/*
 * Sets up the per-thread session around each request that is not excluded, and tears it down
 * afterwards. Static resources and excluded URLs have their thread session cleared and pass
 * straight on. Other requests have their session loaded by initSession, are wrapped in
 * LocalRequest unless they are multipart, and go down the chain. An exception from the rest of the
 * chain is logged and turned into a failed result with code 476. The finally block clears the
 * thread-local session on both the normal and the exception path, so a pooled thread does not
 * carry one request's session into the next.
 */
package com.dorretia.mmbdf.service.session.filter;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.security.constant.FilterConstant;
import com.dorretia.mmbdf.service.security.entity.LocalRequest;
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
 * 设置会话工具
 */
public class SessionToolFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionToolFilter.class);

    public static final String PREFIX = "ESAPI.sessionToolFilter.";

    // 静态资源列表
    private static List<String> staticList = new ArrayList<>();

    // 排除路由列表
    private List<String> excludeUrlList = new ArrayList<>();


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);

        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            excludeUrlList.addAll(Utils.toList(exUrl));
        }

        LOGGER.info("SessionToolFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        LOGGER.info(req.getRequestURI());

        String url = Utils.getUrl(req.getRequestURI());

        // 如果是静态资源或者是排除路由则不处理
        if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
            // Clearing here as well means a thread reused from an earlier request does not expose
            // that request's session to static or excluded handlers.
            SecurityAPI.sessionTool().clearSession();

            chain.doFilter(req, response);
            return;
        }

        SecurityAPI.sessionTool().initSession(req);

        try {
            // 不是文件上传时包装请求
            if (!ServletFileUpload.isMultipartContent(req)) {
                req = new LocalRequest(req);
            }
            chain.doFilter(req, resp);
        } catch (Exception e) {
            LOGGER.error("处理请求失败", e);
            SecurityAPI.responseTool().doHandler(R.failed(476, "请求失败"), req, resp);
        } finally {
            SecurityAPI.sessionTool().clearSession();
        }
    }
}
