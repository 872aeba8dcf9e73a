/*
 * Extracts a request's payload as bytes for later processing. getCommonBody rejects GET and
 * multipart requests. It turns form-urlencoded parameters into JSON bytes and reads the raw input
 * stream for every other content type. getMultipartFileBody packs all uploaded files into one
 * in-memory ZIP archive. Both paths buffer the whole payload in memory.
 */
package com.dorretia.mmbdf.service.security.tools;

import com.dorretia.mmbdf.service.security.entity.LocalRequest;
import com.dorretia.mmbdf.service.security.tools.api.IParseRequestTool;
import com.dorretia.mmbdf.service.security.utils.JsonUtils;
import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

public class ParseRequestTool implements IParseRequestTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(ParseRequestTool.class);

	public static final String PREFIX = "ESAPI.parseRequestTool.";

	private volatile static IParseRequestTool singletonInstance = null;

	public static IParseRequestTool getInstance() {
		if (singletonInstance == null) {
			synchronized (ParseRequestTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new ParseRequestTool();
				}
			}
		}

		return singletonInstance;
	}

	@Override
	public byte[] getCommonBody(HttpServletRequest req, HttpServletResponse response, Object params) throws Exception {
		// Both rejected cases return null rather than throwing, so callers must treat null as "no
		// body".
		if ("GET".equalsIgnoreCase(req.getMethod())) {
			LOGGER.error("get方法没有body体");
			return null;
		}

		if (ServletFileUpload.isMultipartContent(req)) {
			LOGGER.error("该方法不支持文件上传！");
			return null;
		}

		byte[] body = null;

		String contentType = req.getHeader("Content-Type");
		if (Utils.isEmpty(contentType)) {
			body = getContentFromBody(req);
		} else {
			// The urlencoded test runs first, so "application/x-www-form-urlencoded" takes the
			// parameter-map path. A missing header, a JSON type or any other type reads the stream
			// directly.
			if (contentType.contains("urlencoded")) {
				body = getJsonByteFromParameterMap(req);
			} else if (contentType.contains("json")) {
				body = getContentFromBody(req);
			} else {
				body = getContentFromBody(req);
			}
		}

		return body;
	}

	@Override
	public String getJsonFromParameterMap(HttpServletRequest request) throws Exception {
		Map<String, String[]> valueMap = request.getParameterMap();
		if (valueMap == null || valueMap.size() == 0) {
			LOGGER.warn("没有参数");
			return null;
		}

		// The parameter map holds a String[] for each name, so even single-valued parameters are
		// serialized from arrays.
		return JsonUtils.obj2json(valueMap);
	}

	@Override
	public byte[] getJsonByteFromParameterMap(HttpServletRequest request) throws Exception {
		try {
			String data = getJsonFromParameterMap(request);
			if (data == null) {
				return null;
			}

			// The JSON text is encoded as UTF-8, regardless of the request's declared character
			// encoding.
			return data.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("不支持的编码格式", e);
			return null;
		}
	}

	/**
	 * 从body体获取字节
	 */
	private byte[] getContentFromBody(HttpServletRequest request) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = request.getInputStream();
			if (is == null) {
				LOGGER.warn("输入流为空");
				return null;
			}

			byte[] bt = new byte[1024];
			int len = -1;
			// Reads in 1024-byte chunks until read returns -1, so a body of any size is gathered
			// into the buffer.
			while ((len = is.read(bt)) != -1) {
				baos.write(bt, 0, len);
			}

		} catch (IOException e) {
			LOGGER.warn("读取输入流失败");
			return null;
		} finally {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				LOGGER.warn("关闭流失败");
			}

			// This runs in finally, so a LocalRequest is reset after both a successful read and an
			// IOException.
			if (request instanceof LocalRequest) {
				LocalRequest r = (LocalRequest) request;
				r.reset();
			}
		}

		// An empty body still yields a zero-length array. Null is returned only when there is no
		// stream or reading failed.
		if (baos.size() == 0) {
			LOGGER.info("body体为空");
		}

		return baos.toByteArray();
	}

	private String getExtName(String fileName) {
		// lastIndexOf picks the final dot, so "a.b.txt" gives ".txt", and a name without a dot
		// gets ".f".
		int i = fileName.lastIndexOf(".");
		if (i == -1) {
			return ".f";
		}

		return fileName.substring(i);
	}

	@Override
	public byte[] getMultipartFileBody(StandardMultipartHttpServletRequest req) throws Exception {
		byte[] content = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);

		MultiValueMap<String, MultipartFile> mvm = req.getMultiFileMap();

		try {
			for (String key : mvm.keySet()) {
				List<MultipartFile> mf = mvm.get(key);

				MultipartFile m = null;
				for (int i = 0; i < mf.size(); i++) {
					m = mf.get(i);

					// Entries are named by form field and position. The second file of field
					// "docs", named "x.pdf", becomes "docs" + File.separator + "1.pdf".
					ZipEntry ze = new ZipEntry(
							key + File.separator + i + getExtName(m.getOriginalFilename()));
					zos.putNextEntry(ze);
					zos.write(m.getBytes());
					zos.flush();
					zos.closeEntry();
				}
			}

			// finish writes the ZIP central directory, and it must run before toByteArray so that
			// the captured bytes form a complete archive.
			zos.finish();
			content = baos.toByteArray();
		} catch (Exception e) {
			LOGGER.error("解析请求体失败", e);
			// The exception is rethrown after logging, so callers see the failure instead of
			// getting a partial archive.
			throw e;
		} finally {
			try {
				if (zos != null) {
					zos.finish();
					zos.close();
					zos = null;
				}
			} catch (IOException e) {
				LOGGER.error("关闭流失败", e);
			}

			try {
				if (baos != null) {
					baos.flush();
					baos.close();
					baos = null;
				}
			} catch (IOException e) {
				LOGGER.error("关闭流失败", e);
			}
		}

		return content;
	}

}
