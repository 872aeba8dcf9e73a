/*
 * Wraps a response so written bytes also pass to a local buffer that getData exposes. Each
 * getOutputStream call builds a new LocalServletOutputStream over the real stream and the shared
 * bos, which reset empties. getData returns null until a stream has been requested.
 */
package com.dorretia.mmbdf.service.security.entity;

import com.dorretia.mmbdf.service.security.io.LocalServletOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 本地使用的responseWrapper<br>
 * 输出的数据同时记录在本地缓冲区中，可通过getData获取
 *
 */
public class LocalResponse extends HttpServletResponseWrapper {
    // 输出流
    private LocalServletOutputStream outputStream = null;
    // 字节数组输出流
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    public LocalResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        outputStream = new LocalServletOutputStream(super.getResponse().getOutputStream(), bos);
        return outputStream;
    }

    @Override
    public void flushBuffer() throws IOException {
        // 刷新本地输出流
        if (this.outputStream != null) {
            // Only the local stream is flushed; the wrapped response's flushBuffer is not called.
            this.outputStream.flush();
        }
    }

    /** 重置缓冲区状态 **/
    public void reset() {
        // 清空buffer
        bos.reset();
    }

    /** 获取数据 **/
    public byte[] getData() {
        if (outputStream == null) {
            return null;
        }
        return outputStream.getData();
    }
}
