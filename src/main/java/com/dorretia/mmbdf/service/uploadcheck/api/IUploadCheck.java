package com.dorretia.mmbdf.service.uploadcheck.api;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传检查类
 */
public interface IUploadCheck {

	/**
	 * 文件类型默认，文件名【文件扩展名】和【Content-type属性值】需要对应匹配
	 * @param f
	 * @return
	 */
	public boolean check(MultipartFile f);
	
	/**
	 * 文件类型为expectType，文件名【文件扩展名】和【Content-type属性值】需要对应匹配
	 * @param f
	 * @param expectType
	 * @return
	 */
	public boolean check(MultipartFile f, String expectType);
	
	/**
	 * 文件类型默认，文件名【文件扩展名】和【Content-type属性值】需要对应匹配
	 * @param fileName
	 * @param contentType
	 * @return
	 */
	public boolean check(String fileName, String contentType);
	
	/**
	 * 文件类型为expectType，文件名【文件扩展名】和【Content-type属性值】需要对应匹配
	 * @param fileName
	 * @param contentType
	 * @param expectType
	 * @return
	 */
	public boolean check(String fileName, String contentType, String expectType);
	
}
