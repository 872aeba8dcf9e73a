/*
 * Captures everything written to a response in a byte buffer instead of sending it, while isReady
 * and setWriteListener go to the wrapped original stream; getData hands back what was captured.
 */
package com.dorretia.mmbdf.service.security.io;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * 只写入本地缓冲区的输出流，供LocalResponse使用<br>
 * 数据不写入原始响应，由ResponseFilter在过滤链结束后（加密或原样）写出
 */
public class LocalServletOutputStream extends ServletOutputStream {

    // 原始响应的输出流
    private final ServletOutputStream original;

    // 本地缓冲区
    private final ByteArrayOutputStream bos;

    /**
     * The buffer is passed in, so its owner can also read what was written without going through
     * getData.
     */
    public LocalServletOutputStream(ServletOutputStream original, ByteArrayOutputStream bos) {
        this.original = original;
        this.bos = bos;
    }

    @Override
    public void write(int b) {
        bos.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        bos.write(b, off, len);
    }

    @Override
    public boolean isReady() {
        return original.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        original.setWriteListener(writeListener);
    }

    /** 获取缓冲区中的数据 **/
    public byte[] getData() {
        // Returns a fresh copy of all bytes written so far, which later writes do not change.
        return bos.toByteArray();
    }
}
