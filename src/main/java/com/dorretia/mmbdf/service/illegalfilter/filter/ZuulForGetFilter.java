/*
 * For GET requests only, copies the servlet request's parameter map into the Zuul RequestContext
 * of the current thread as query parameters. Zuul then works from the parameters as the servlet
 * request reports them. Requests with any other method are left alone. The filter does no checking
 * and always calls the next filter in the chain.
 */
package com.dorretia.mmbdf.service.illegalfilter.filter;

import com.dorretia.mmbdf.service.security.constant.Constant;
import com.netflix.zuul.context.RequestContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class ZuulForGetFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZuulForGetFilter.class);

    public static final String PREFIX = "ESAPI.zuulForGetFilter.";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.info("ZuulForGetFilter 过滤器已加载");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        //仅在get-时同步请求参数到zuul
        if ("get".equalsIgnoreCase(req.getMethod())) {
            // Zuul's context for the request being handled on this thread.
            RequestContext rct = RequestContext.getCurrentContext();
            // Sets the context's chunked-request-body flag before the query parameters are
            // replaced.
            rct.setChunkedRequestBody();
            Map<String, String[]> parameterMap = req.getParameterMap();
            // With no parameters, the context's query parameters are left untouched.
            if (parameterMap != null && parameterMap.size() > 0) {
                Map<String, List<String>> params = new HashMap<>(Constant.MAP_INITIAL_SIZE);
                for (Map.Entry<String, String[]> en : parameterMap.entrySet()) {
                    List<String> pList = new ArrayList<>();
                    // Entries with a null key are dropped.
                    if (en.getKey() == null) {
                        continue;
                    }
                    // A null value array keeps its key, mapped to null rather than to an empty
                    // list.
                    if (en.getValue() == null) {
                        params.put(en.getKey(), null);
                        continue;
                    }
                    // An empty value array maps to an empty list.
                    if (en.getValue().length == 0) {
                        params.put(en.getKey(), pList);
                        continue;
                    }
                    // Repeated parameters keep every value in order, so "?a=1&a=2" becomes a
                    // mapped to ["1", "2"].
                    for (String p : en.getValue()) {
                        pList.add(p);
                    }
                    params.put(en.getKey(), pList);
                }
                // Puts the rebuilt map on the context as its query parameters.
                rct.setRequestQueryParams(params);
                LOGGER.debug("get请求参数{}", params);
            }
        }

        // Reached for every method, so the request always continues.
        chain.doFilter(req, resp);
    }

}
