/*
 * Two endpoints serve watermark images through temporary files. info-bg renders a new random UUID
 * as a text watermark onto a background from markBasePath, streams the PNG to the response and
 * deletes it. info-mark saves an uploaded image, extracts its watermark into a second file,
 * streams that file and deletes both. Both endpoints write the image bytes straight to the
 * response and return null.
 */
package com.dorretia.mmbdf.service.security.web;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.commons.web.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class WaterMarkController {
	
	private static Logger LOGGER = LoggerFactory.getLogger(WaterMarkController.class);
	
	@Value("${emptyBg:/mark/03.png}")
	private String emptyBg;
	
	@Value("${markBasePath:/mark}")
	private String markBasePath;
	
	@Value("${markTmpPath:/mark/tmp}")
	private String markTmpPath;
	

	@RequestMapping(value = "/info-bg" , method = RequestMethod.GET)
	public R getInfoBg(HttpServletRequest req, HttpServletResponse resp, String bg) {
		// 含有上级目录的背景路径按空处理，防止读取基础目录以外的文件
		if(StringUtils.isEmpty(bg) || bg.contains("..")) {
			bg = emptyBg;
		}else {
			// bg is relative to markBasePath; any value containing ".." falls back to the emptyBg
			// default.
			bg = markBasePath + File.separator + bg;
		}
		String uuid = UUID.randomUUID().toString();
		String dir = uuid.substring(0, 1);
		String subdir = uuid.substring(1, 2);
		// The first two UUID characters become two directory levels, e.g. a UUID starting "3f"
		// goes to markBasePath/3/f/.
		String target = markBasePath + File.separator + dir + File.separator + subdir + File.separator;
		String img = target + uuid + ".png";
		File image = new File(img);
		if(!image.exists()) {
			// 不存在
			File f = new File(target);
			if(!f.exists()) {
				f.mkdirs();
			}
			SecurityAPI.waterMark().textWaterMark(bg, img, uuid);
		}
		
		writeImage(img, resp);
		// 输出后删除，不在服务端留存每次请求的图片
		if(image.exists()) {
			// Deletion happens after writeImage has finished and closed the response stream.
			image.delete();
		}
		
		return null;
	}
	
	@RequestMapping(value = "/info-mark", method = RequestMethod.POST)
	public R getInfoMark(MultipartFile file, HttpServletResponse resp) {
		// 每个请求使用自己的临时文件
		String uuid = UUID.randomUUID().toString();
		String target = markTmpPath + File.separator;
		String img = target + uuid + ".png";
		String imgMark = target + uuid + "-mark.png";
		File f = new File(target);
		if(!f.exists()) {
			f.mkdirs();
		}
		File image = new File(img);
		if(image.exists()) {
			image.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(image);
			fos.write(file.getBytes());			
		}catch(Exception e) {
			LOGGER.error("创建流失败", e);
			return  R.failed("服务器异常");
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.error("关闭流失败",e);
				}
			}
		}
		//获取水印
		SecurityAPI.waterMark().getWaterMarkText(img, imgMark);
		//输出到客户端
		writeImage(imgMark, resp);
		
		if(image.exists()) {
			image.delete();
		}
		File mark = new File(imgMark);
		if(mark.exists()) {
			mark.delete();
		}
		
		return null;
	}
	
	/**
	 * Copies the file to the response in 1024-byte chunks. IO errors are only logged, so callers
	 * go on to delete their files either way. The response stream is flushed and closed here.
	 */
	private void writeImage(String image, HttpServletResponse resp) {
		ServletOutputStream stream = null;
		FileInputStream fis = null;
		try{
			stream = resp.getOutputStream();
			fis = new FileInputStream(image);
			byte[] b = new byte[1024];
			int len = -1;
			while ((len = fis.read(b)) != -1) {
				stream.write(b, 0, len);
			}
		}catch(IOException e){
			LOGGER.error("写入流失败", e);
		}finally {
			if(stream != null) {
				try {
					stream.flush();
				}catch(IOException e) {
					LOGGER.error("flush流失败", e);
				}
				try {
					stream.close();
				}catch(IOException e) {
					LOGGER.error("关闭流失败", e);
				}
			}
			if(fis != null) {
				try {
					fis.close();
				}catch(IOException e) {
					LOGGER.error("关闭流失败", e);
				}
			}
		}
	}
}
