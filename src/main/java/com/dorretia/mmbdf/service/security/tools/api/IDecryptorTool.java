package com.dorretia.mmbdf.service.security.tools.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求参数解密工具
 *
 */
public interface IDecryptorTool {

    /**
     * 参数解密处理
     */
    boolean doDecrypt(HttpServletRequest request, HttpServletResponse response, Object data);
}
