package com.dorretia.mmbdf.service.security.tools.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * 请求参数解析工具
 *
 */
public interface IParseRequestTool {

    /**
     * 通用请求体的JSON解析
     *
     * @param request  请求对象
     * @param response 响应对象
     * @param data     采用加密标识
     * @return
     */
    byte[] getCommonBody(HttpServletRequest request, HttpServletResponse response, Object data) throws Exception;

    /**
     * 获取请求参数
     *
     * @param request 请求对象
     * @return
     * @throws Exception
     */
    String getJsonFromParameterMap(HttpServletRequest request) throws Exception;

    /**
     * 获取请求参数byte
     *
     * @param request 请求对象
     * @return
     * @throws Exception
     */
    byte[] getJsonByteFromParameterMap(HttpServletRequest request) throws Exception;

    /**
     * 获取通过文件传入的参数
     *
     * @return
     */
    byte[] getMultipartFileBody(StandardMultipartHttpServletRequest request) throws Exception;

}
