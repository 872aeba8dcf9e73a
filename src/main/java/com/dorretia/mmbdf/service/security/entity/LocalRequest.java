/*
 * Wraps a servlet request so its body can be read many times or replaced, and its parameters
 * overridden. The first getInputStream call drains the wrapped stream into content and serves a
 * LocalServletInputStream over it, which getReader and the length getters then rely on. reset
 * restarts that stream, setBody swaps in new bytes, and setParams switches the four parameter
 * getters from the wrapped request to the given names and map.
 */
package com.dorretia.mmbdf.service.security.entity;

import com.dorretia.mmbdf.service.security.constant.Constant;
import com.dorretia.mmbdf.service.security.io.LocalServletInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地使用的requestWraper<br>
 * 将请求的body缓存在本地，使body可以被多次读取和覆盖，参数也可以被覆盖
 * 
 */

public class LocalRequest extends HttpServletRequestWrapper {
	private static final Logger LOGGER = LoggerFactory.getLogger(LocalRequest.class);
	private LocalServletInputStream localServletInputStream = null;
	// 请求流是否已经被读取过了
	private boolean isReadStream = false;
	// 原始请求的流被转存到content中
	private byte[] content;

	/*
	 * 重写getInputStream方法，首次调用时缓存原始请求的body
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Only the first call reads the wrapped stream, which can be consumed once; later calls
		// return whichever local stream reset or setBody last made.
		if (!this.isReadStream) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = getRequest().getInputStream();
			int len = 0;
			// A 2500-byte body is copied in reads of 1024, 1024 and 452 bytes before read returns
			// -1.
			byte[] b = new byte[1024];

			// 读取请求的流的数据
			while ((len = is.read(b)) != -1) {
				baos.write(b, 0, len);
			}
			is.close();
			baos.flush();
			baos.close();

			// 将读到的数据流转到content
			this.content = baos.toByteArray();
			this.localServletInputStream = new LocalServletInputStream(content);
			this.isReadStream = true;
		}
		return this.localServletInputStream;
	}

	@Override
	public int getContentLength() {
		// 本地流已初始化时
		if (isReadStream) {
			// Once the body is cached, the length is that of content, so a body swapped in by
			// setBody reports its own size.
			return this.content.length;
		} else {
			return super.getContentLength();
		}
	}

	@Override
	public long getContentLengthLong() {
		// 本地流已初始化时
		if (isReadStream) {
			return this.content.length;
		} else {
			return super.getContentLength();
		}
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String enc = this.getCharacterEncoding();
		// 如果请求的编码为空，用UTF-8
		if (enc == null) {
			enc = Constant.CHARACT_UTF8;
		}

		return new BufferedReader(new InputStreamReader(this.getInputStream(), enc));
	}

	public LocalRequest(HttpServletRequest request) throws IOException {
		super(request);
	}

	/**
	 * 重置输入流，从content重新读取
	 */
	public void reset() {
		// isReadStream is not set here, so if this runs before the first getInputStream, that call
		// still reads the wrapped request and replaces this stream.
		this.localServletInputStream = new LocalServletInputStream(this.content);
	}

	/**
	 * 覆盖完整body
	 * 
	 * @param data
	 */
	public void setBody(byte[] data) {
		// The same rule as reset holds: before the first getInputStream, that call reads the
		// original body and overwrites the content set here.
		this.content = data;
		if (localServletInputStream != null) {
			try {
				localServletInputStream.close();
			} catch (IOException e) {
				LOGGER.warn("关闭流失败", e);
			}
		}
		this.reset();
	}

	/**********************
	 * 需要对http的get请求提供解析，也有一些参数需要覆盖
	 **************************/
	// 为false时表示参数已被覆盖
	private boolean originalParams = true;

	private Vector<String> names;
	private Map<String, String[]> parameterMap;

	/**
	 * 设置需要覆盖的参数，设置后下面的方法将优先读取此处的数据
	 * 
	 * @param names
	 * @param parameterMap
	 */
	public void setParams(Vector<String> names, Map<String, String[]> parameterMap) {
		this.names = names;
		this.parameterMap = parameterMap;
		// From now on the wrapped request's parameters are ignored, even for names absent from the
		// map.
		this.originalParams = false;
	}

	@Override
	public String getParameter(String name) {
		if (originalParams) {
			return super.getParameter(name);
		}
		if (this.parameterMap == null) {
			return null;
		}
		String[] arr = this.parameterMap.get(name);
		if (arr != null && arr.length > 0) {
			return arr[0];
		} else {
			return null;
		}
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (originalParams) {
			return super.getParameterNames();
		}
		if (this.names == null) {
			return null;
		}
		return this.names.elements();
	}

	@Override
	public String[] getParameterValues(String name) {
		if (originalParams) {
			return super.getParameterValues(name);
		}
		if (this.parameterMap == null) {
			return null;
		}
		String[] arr = this.parameterMap.get(name);
		// The copied array keeps callers from changing the override map's arrays; the strings
		// themselves are shared.
		return this.copyStringArray(arr);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (originalParams) {
			return super.getParameterMap();
		}
		if (this.parameterMap == null) {
			return null;
		}
		// A fresh map of copied arrays is built on each call, so edits to the result never reach
		// parameterMap.
		Map<String, String[]> result = new HashMap<>(Constant.MAP_INITIAL_SIZE);
		for (Map.Entry<String, String[]> d : this.parameterMap.entrySet()) {
			String[] arr = d.getValue();
			result.put(d.getKey(), this.copyStringArray(arr));
		}
		return result;
	}

	/**
	 * 复制数据，防止原有数据被修改
	 *
	 * @param arr
	 * @return
	 */
	private String[] copyStringArray(String[] arr) {
		if (arr == null) {
			return null;
		}
		String[] copy = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			copy[i] = arr[i];
		}
		return copy;
	}
}
