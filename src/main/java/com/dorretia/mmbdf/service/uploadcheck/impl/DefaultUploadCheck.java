/*
 * Validates an uploaded file by its name and declared content type in two steps: checkExt requires
 * the name to end with an extension configured for the type, then checkExtContentType requires the
 * content type to be listed in the MIME table for an extension the name ends with. Extension lists
 * come from security configuration under ESAPI.uploadCheck.<type>.ext, and content type lists come
 * from ContentTypeProperties. The single instance made by getInstance reads the case-sensitivity
 * flag and loads the MIME table before any check can run.
 */
package com.dorretia.mmbdf.service.uploadcheck.impl;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.uploadcheck.api.IUploadCheck;
import com.dorretia.mmbdf.service.uploadcheck.properties.ContentTypeProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 默认上传文件校验方法，受属性配置的控制，当前版本实现直接从相关属性文件中读取合法的文件扩展名并校验，并使用自定义属性文件中合法的文件扩展名及ContentType属性值进行校验。
 * content-type包含两个校验点，一是根据输入的文件扩展名，从静态定义文件中获取输入的文件扩展名可以对应的ContentType列表，如果为空则表示文件类型不受支持。二是从静态文件中获取到ContentType列表后，需要判断该ContentType列表中是否包含传入的ContentType属性值。
 */
public class DefaultUploadCheck implements IUploadCheck {
	/** 日志对象 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUploadCheck.class);
	
	/** 属性前缀 */
	private static final String PREFIX = "ESAPI.uploadCheck.";
	
	/** 默认类型 */
	private static final String DEFAULT = "default";
	
	/** 是否区分大小写 */
	private static boolean enableCaseSensitive = false;
	
	/**
	 * 单例对象
	 */
	private static volatile IUploadCheck singletonInstance;
	
	/**
	 * 构造函数
	 */
	private DefaultUploadCheck() {
		// The flag is static and set only here, so it stays false until getInstance runs; when
		// false, file names and configured extensions are lowercased, but content types are still
		// compared exactly.
		enableCaseSensitive = SecurityAPI.securityConfiguration()
				.getBooleanProp(PREFIX + "enableCaseSensitive");
		//该单例对象也必须加载ContentTypeProperties静态属性
		ContentTypeProperties.init();
	}
	/**
	 * 使用双重检查锁定以及volatile变量获取单例对象
	 * @return
	 */
	public static IUploadCheck getInstance() {
		// The volatile field plus the second check inside the lock make sure only one instance is
		// built and other threads see it fully constructed.
		if (singletonInstance == null) {
			synchronized (DefaultUploadCheck.class) {
				if (singletonInstance == null) {
					singletonInstance = new DefaultUploadCheck();
				}
			}
		}
		return singletonInstance;
	}
	
	@Override
	public boolean check(MultipartFile f) {
		// Uses the default type, so the extensions come from ESAPI.uploadCheck.default.ext.
		return check(f.getOriginalFilename(), f.getContentType());
	}
	@Override
	public boolean check(MultipartFile f, String expectType) {
		// A null file or blank expected type fails before the file's name or content type is read.
		if (f == null || Utils.isEmpty(expectType)) {
			return false;
		}
		return check(f.getOriginalFilename(), f.getContentType(), expectType);
	}
	/**
	 * Example with case-insensitive checks: if the default list holds jpg and the MIME table maps
	 * Filejpg to image/jpeg, then photo.JPG becomes photo.jpg, passes checkExt, and image/jpeg
	 * passes checkExtContentType, giving true; image/png would fail the second step.
	 */
	@Override
	public boolean check(String fileName, String contentType) {
		/* 先从properties配置的属性值中读取 是否支持的文件名扩展名  */
		if (!checkExt(fileName, DEFAULT)) {
			return false;
		}
		/* 再使用自定义的文件类型集，判断当前传入的content-type是否是该文件扩展名对应的属性值 */
		return checkExtContentType(fileName, contentType, DEFAULT);
	}
	@Override
	public boolean check(String fileName, String contentType, String expectType) {
		/* 先从properties配置的expectType类别中读取是否支持的文件名扩展名  */
		if (!checkExt(fileName, expectType)) {
			return false;
		}
		/* 再使用自定义的ContentType属性值文件中该文件扩展名的属性值，判断当前传入的content-type是否是它们内的合法属性值 */
		return checkExtContentType(fileName, contentType, expectType);
	}
	
	/**
	 * 检查文件名扩展名是否合法
	 * @param fileName
	 * @param expectType
	 * @return
	 */
	public boolean checkExt(String fileName, String expectType) {
		if (Utils.isEmpty(fileName)) {
			return false;
		}
		/* 使用esapi.properties属性文件，支持的文件名扩展名 */
		List<String> extList = getExtList(expectType);
		// No configured extensions means the type is unsupported, so no name passes.
		if (extList == null || extList.isEmpty()) {
			LOGGER.warn("不支持的文件类型：【{}】", expectType);
			return false;
		}
		if (!enableCaseSensitive) {
			fileName = fileName.toLowerCase();
		}
		for (String ext : extList) {
			
			// A plain suffix test, so any dot must be part of the configured extension.
			if (fileName.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查ContentType是否合法
	 * @param contentType
	 * @param expectType
	 * @return
	 */
	public boolean checkContentType(String contentType, String expectType) {
		// Unlike checkExtContentType, this ignores the file name: the content type passes if any
		// extension of the type lists it.
		if (Utils.isEmpty(contentType) || Utils.isEmpty(expectType)) {
			return false;
		}
		/* 使用esapi.properties属性文件，获取合法的文件扩展名 */
		List<String> exts = getExtList(expectType);
		if (exts == null || exts.isEmpty()) {
			LOGGER.warn("不支持的文件类型，expectType：【{}】", expectType);
			return false;
		}
		/* 使用mimeType.properties属性文件，从扩展名里面读取ContentType List */
		for (String ext : exts) {
			List<String> contentTypeList = getContentTypeList(ext);
			// An extension with no MIME entry is skipped; a later extension may still match.
			if (contentTypeList == null || contentTypeList.isEmpty()) {
				LOGGER.warn("不支持的文件类型，expectType【{}】，扩展名：【{}】", expectType, ext);
				continue;
			}
			
			for (String type : contentTypeList) {
				// Exact, case-sensitive match whatever enableCaseSensitive is set to.
				if (contentType.equals(type)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查ContentType是否属于文件名的扩展名：只取文件名结尾的那个合法扩展名在mimeType.properties中的ContentType列表
	 * @param fileName
	 * @param contentType
	 * @param expectType
	 * @return
	 */
	private boolean checkExtContentType(String fileName, String contentType, String expectType) {
		// The suffix test and the content type lookup must hold for the same extension; a name
		// ending in one allowed extension sent with another extension's content type fails.
		if (Utils.isEmpty(contentType)) {
			return false;
		}
		if (!enableCaseSensitive) {
			fileName = fileName.toLowerCase();
		}
		for (String ext : getExtList(expectType)) {
			List<String> contentTypeList = getContentTypeList(ext);
			if (fileName.endsWith(ext) && contentTypeList != null && contentTypeList.contains(contentType)) {
				return true;
			}
		}
		LOGGER.warn("文件扩展名与ContentType不对应，文件名：【{}】，ContentType：【{}】", fileName, contentType);
		return false;
	}

	/** 
	 * 从mimeType.properties配置文件中，获取支持的属性列表
	 * @param ext		文件扩展名
	 * @return
	 */
	private List<String> getContentTypeList(String ext) {
		return ContentTypeProperties.getContentTypes(ext);
	}
	
	/** 
	 * 从esapi.properties配置文件中获取支持的文件扩展名列表
	 * @param expectType	文件类型：如果为default表示，完全使用配置文件的内容，否则表示自定义
	 * @return
	 */
	private List<String> getExtList(String expectType) {
		// For the default type the key is ESAPI.uploadCheck.default.ext; a blank value gives an
		// empty list rather than null.
		String exts = Utils.getConfigSecurity(PREFIX + expectType + ".ext");
		if (Utils.isEmpty(exts)) {
			return new ArrayList<String>();
		}
		if (!enableCaseSensitive) {
			// Lowercased so the suffix tests compare against the lowercased file name.
			exts = exts.toLowerCase();
		}
		return Utils.toList(exts);
	}

}
