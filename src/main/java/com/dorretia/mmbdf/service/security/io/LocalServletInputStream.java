/*
 * Serves an in-memory byte array as a servlet request body, so a body that was already consumed
 * can be read again; it supports synchronous reading only.
 */
package com.dorretia.mmbdf.service.security.io;

import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * 从本地缓存的body读取数据的输入流，供LocalRequest使用
 */
public class LocalServletInputStream extends ServletInputStream {

    private final ByteArrayInputStream in;

    public LocalServletInputStream(byte[] content) {
        // A null body becomes an empty stream, so read returns -1 at once.
        this.in = new ByteArrayInputStream(content == null ? new byte[0] : content);
    }

    @Override
    public int read() {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return in.read(b, off, len);
    }

    @Override
    public boolean isFinished() {
        // True once every byte has been consumed.
        return in.available() == 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new UnsupportedOperationException("不支持异步读取");
    }
}
