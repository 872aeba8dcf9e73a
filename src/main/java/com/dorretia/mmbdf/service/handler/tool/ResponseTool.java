/*
 * Writes a rejection reply as JSON for a request that is stopped before it reaches its handler. A
 * lazily created singleton reads once, at construction, whether origin headers are enabled.
 * doHandler then may set Access-Control-Allow-Origin, disables caching, and prints the serialized
 * result.
 */
package com.dorretia.mmbdf.service.handler.tool;

import com.alibaba.fastjson.JSON;
import com.dorretia.mmbdf.service.commons.web.R;
import com.dorretia.mmbdf.service.handler.tool.api.IResponseTool;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于请求中断时响应信息给客户端
 *
 */
public class ResponseTool implements IResponseTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseTool.class);
    /**
     * 配置前缀
     */
    public static final String PREFIX = "ESAPI.responseTool.";

    public static final String ORIGIN_FLAG = PREFIX + "origin";

    /**
     * Only the constructor sets this, and a failed config read leaves origin headers off.
     */
    private static boolean enableOrigin = false;

    private volatile static IResponseTool singletonInstance;

    private static String regEx = "[`~!#$%^&*()+=|{}';',<>?~！#￥%……&*（）+|{}【】‘；：”“’。，、？]";

    private ResponseTool() {
        try {
            enableOrigin = Utils.getBooleanConfigSecurity(ORIGIN_FLAG);
        } catch (Exception e) {
            enableOrigin = false;
        }
    }

    public static IResponseTool getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // threads that skip the lock.
        if (singletonInstance == null) {
            synchronized (ResponseTool.class) {
                if (singletonInstance == null) {
                    singletonInstance = new ResponseTool();
                }
            }
        }
        return singletonInstance;
    }

    /**
     * 响应信息
     *
     * @param r        响应对象
     * @param req      HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     */
    @Override
    public void doHandler(R r, HttpServletRequest req, HttpServletResponse response) throws IOException {
        if (enableOrigin) {
            String origin = req.getHeader("Origin");
            if (Utils.isEmpty(origin)) {
                response.setHeader("Access-Control-Allow-Origin", "*");
            } else {
                Pattern pattern = Pattern.compile(regEx);
                Matcher m = pattern.matcher(origin);
                if (!m.find()) {
                    response.setHeader("Access-Control-Allow-Origin", origin);
                }
            }
        }

        response.setHeader("Cache-Control", "no-cache");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().println(JSON.toJSONString(r));
    }
}
