/*
 * Servlet filter that runs each request through a fixed series of checks before passing it on.
 * Static resources and excluded URLs skip every check. Other requests go through the referer,
 * replay, integrity and illegal-content checks in that order, and the first failure writes a JSON
 * error through the response tool and stops the chain. init must run first, because it loads the
 * lists that doFilter reads, and the session tool is cleared after every request on both paths.
 */
package com.dorretia.mmbdf.service.handler.filter;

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

public class SecurityFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityFilter.class);
    // 排除静态资源后缀文件
    private static List<String> staticList = new ArrayList<>();
    // 不需要进行安全校验的url
    private List<String> excludeUrlList = new ArrayList<>();

    public boolean allowEmpty = false;

    private List<String> refererList = new ArrayList<>();
    
    /**
     * 过滤器初始化
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Static suffixes come from security configuration, while excluded URLs come from this
        // filter's init parameter and are added to the list.
        staticList = Utils.getConfigList(FilterConstant.STATIC_RESOURCE_EXT);
        String exUrl = filterConfig.getInitParameter(FilterConstant.FILTER_EXCLUDE_URL_LIST);
        if (!Utils.isEmpty(exUrl)) {
            excludeUrlList.addAll(Utils.toList(exUrl));
        }
        
        initRefererChecker(filterConfig);
        LOGGER.info("SecurityFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        LOGGER.info(req.getRequestURI());

        // Matching uses the value Utils.getUrl derives from the request URI, not the raw URI that
        // is logged above.
        String url = Utils.getUrl(req.getRequestURI());
        if (Utils.isStaticResource(staticList, url) || Utils.isExUrl(excludeUrlList, url)) {
            // This early return sits outside the try, so the finally below does not run; the
            // session is cleared here instead.
            SecurityAPI.sessionTool().clearSession();
            chain.doFilter(req, response);
            return;
        }

        try {
            // referer校验
            boolean passed = checkReferer(req);
            if(!passed){
                // 响应错误信息
                SecurityAPI.responseTool().doHandler(R.failed(473, "非法请求"), req, resp);
                return;
            }

            // 重放校验
            passed = SecurityAPI.replayAttackChecker().doCheck(req, resp, null);
            if (!passed) {
                LOGGER.warn("重放校验不通过：{}", url);
                // 响应错误信息
                SecurityAPI.responseTool().doHandler(R.failed(470, "非法请求"), req, resp);
                return;
            }
            // 完整性校验
            passed = SecurityAPI.integrityChecker().doCommonCheck(req, resp, null);
            if (!passed) {
                LOGGER.warn("完整性校验不通过：{}", url);
                // 响应错误信息
                SecurityAPI.responseTool().doHandler(R.failed(471, "非法请求"), req, resp);
                return;
            }
            // 检测非法字符
            StringBuffer sb = new StringBuffer();
            // The three checker identifiers are joined with commas into one argument, in the order
            // common, SQL, emoji.
            sb.append(FilterConstant.ILLEGAL_CHECKER_COMMON).append(",").append(FilterConstant.ILLEGAL_CHECKER_SQL).append(",").append(FilterConstant.ILLEGAL_CHECKER_EMOJI);
            passed = SecurityAPI.illegalFilterTool().doProcess(req, resp, sb.toString());
            if (!passed) {
                LOGGER.warn("非法过滤处理异常：{}", url);
                // 响应错误信息
                SecurityAPI.responseTool().doHandler(R.failed(476, "请求参数异常"), req, resp);
                return;
            }
            // 执行请求处理方法
            chain.doFilter(req, resp);
        } catch (Exception e) {
            // 响应错误信息
            LOGGER.error("处理请求失败", e);
            // Any exception from a check or from the downstream chain ends here as a 476 reply,
            // the same code as a failed illegal-content check.
            SecurityAPI.responseTool().doHandler(R.failed(476, "请求失败"), req, resp);
            return;
        } finally {
            SecurityAPI.sessionTool().clearSession();
        }
    }

    /**
     * 初始化referer校验程序
     * 
     * @param filterConfig
     */
    private void initRefererChecker(FilterConfig filterConfig) {
        try {
            // If the property cannot be read, an empty Referer is allowed rather than rejected.
            allowEmpty = SecurityAPI.securityConfiguration().getBooleanProp("ESAPI.RefererFilter.allowEmpty");
        } catch (Exception e) {
            allowEmpty = true;
        }
        LOGGER.info("是否允许referer为空：{}", allowEmpty);

        // Patterns from security configuration come first, and those from the filter's init
        // parameter are appended, so both sets are accepted.
        refererList = Utils.getConfigListSecurity("ESAPI.RefererFilter.refererUrlList");
        String refererPatterns = filterConfig.getInitParameter(FilterConstant.FILTER_REFERER_URL_LIST);

        if (!Utils.isEmpty(refererPatterns)) {
            refererList.addAll(Utils.toList(refererPatterns));
        }
    }

    /**
     * referer校验
     * 
     * @param req
     * @return
     */
    private boolean checkReferer(HttpServletRequest req) {
        String referer = req.getHeader("Referer");
        // A missing or empty Referer is decided by allowEmpty alone and never reaches the pattern
        // list.
        if (Utils.isEmpty(referer)) {
            return allowEmpty;
        }

        // With no patterns configured, any non-empty Referer fails; otherwise the request passes
        // on the first pattern that Utils.isRefererOf accepts.
        if (!refererList.isEmpty()) {
            for (String ref : refererList) {
                if (Utils.isRefererOf(referer, ref)) {
                    return true;
                }
            }
        }
        LOGGER.warn("referer校验不通过：{}", referer);
        return false;
    }
}
