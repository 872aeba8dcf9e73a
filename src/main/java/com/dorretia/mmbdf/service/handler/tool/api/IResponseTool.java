package com.dorretia.mmbdf.service.handler.tool.api;

import com.dorretia.mmbdf.service.commons.web.R;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResponseTool {


    /**
     * 响应请求
     *
     * @param r
     * @param req
     * @param response
     * @throws IOException
     */
    void doHandler(R r, HttpServletRequest req, HttpServletResponse response) throws IOException;

}
