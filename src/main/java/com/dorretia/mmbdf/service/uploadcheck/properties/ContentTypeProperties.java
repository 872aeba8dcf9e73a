/*
 * Loads mimeType.properties from the classpath in init and caches, for every key, the list of
 * content types its value splits into; getContentTypes then looks an extension up under the key
 * File plus that extension. Lookups return null until init has filled the static map.
 */
package com.dorretia.mmbdf.service.uploadcheck.properties;

import com.dorretia.mmbdf.service.security.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 文件后缀名与ContentType对应关系类
 */
public class ContentTypeProperties {
	/** 日志对象 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ContentTypeProperties.class);
	
	/** 文件的key前缀 */
	private static final String PREFIX = "File";
	
	/** 文件后缀名和ContentType的对应关系表(properties文件) */
	private static Properties properties;
	
	/** mimetype中的ContentType  返回时以listcontentType格式展示 */
	private static Map<String, List<String>> CONTENTTYPE_LIST = new HashMap<String, List<String>>();
	
	/**
	 * 初始化
	 */
	public static void init() {
		properties = new Properties();
		String path="mimeType.properties";
		InputStream is = ContentTypeProperties.class.getClassLoader().getResourceAsStream(path);
		try {
			// A read failure is logged and rethrown unchecked, so the constructor that called init
			// fails too; the stream is closed either way.
			properties.load(is);
		} catch (IOException e) {
			LOGGER.error("mimeType.properties文件加载失败！", e);
			throw new RuntimeException("mimeType.properties文件加载失败！");
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				LOGGER.error("关闭流失败", e);
			}
		}
		/**创建对应的map集合 */
		for (Object key : properties.keySet()) {
			CONTENTTYPE_LIST.put(key.toString(), getContentTypeList(key.toString()));
		}
	}
	
	private static List<String> getContentTypeList(String key) {
		String type = properties.getProperty(key);
		List<String> typeList = Utils.toList(type);
		return typeList;
	}
	
	/**
	 * 返回ContentType集合
	 * @param ext		文件后缀名
	 * @return			ContentType集合
	 */
	public static List<String> getContentTypes(String ext) {
		if (Utils.isEmpty(ext)) {
			LOGGER.warn("传入的扩展名为空");
			return null;
		}
		// For ext jpg the key is Filejpg; an extension with no entry gives null.
		String key = PREFIX + ext;
		return CONTENTTYPE_LIST.get(key);
	}
}
