/*
 * Adds and extracts text and image watermarks by handing each call to a new ImagesWaterMarkUtil.
 * The single instance from getInstance first passes the library path configured under
 * ESAPI.waterMark.opencvDll to ImagesWaterMarkUtil.init, so that setup runs once before any
 * watermark method can be called.
 */
package com.dorretia.mmbdf.service.waterMark;

import com.dorretia.mmbdf.service.security.utils.Utils;
import com.dorretia.mmbdf.service.waterMark.api.IWaterMark;
import com.dorretia.mmbdf.service.waterMark.util.ImagesWaterMarkUtil;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 水印服务类
 */
public class WaterMarkTool implements IWaterMark {

	/** 日志对象 */
	private static final Logger LOGGER = LoggerFactory.getLogger(WaterMarkTool.class);

	/** 属性前缀 */
	private static final String PREFIX = "ESAPI.waterMark.";
	
	/** opencv动态库属性后缀 */
	private static final String OPENCV_DLL = "opencvDll";

	/**
	 * 单例对象
	 */
	private static volatile IWaterMark singletonInstance;

	/**
	 * 构造函数
	 */
	private WaterMarkTool() {
		// The configured value is resolved as a resource of the system class loader, and its file
		// path is what init receives.
		String dll = Utils.getConfig(PREFIX + OPENCV_DLL);
		URL url = ClassLoader.getSystemResource(dll);

		ImagesWaterMarkUtil.init(url.getPath());
	}

	/**
	 * 双重检查锁定以及volatile变量。
	 * 
	 * @return
	 */
	public static IWaterMark getInstance() {
		// Double-checked locking on the volatile field builds the instance, and with it the
		// library setup, only once.
		if (singletonInstance == null) {
			synchronized (WaterMarkTool.class) {
				if (singletonInstance == null) {
					singletonInstance = new WaterMarkTool();
				}
			}
		}
		return singletonInstance;
	}

	/**
	 * 为图片添加文字水印
	 * 
	 * @param srcImagePath
	 *            待添加水印的图片的路径
	 * @param targetImagePath
	 *            处理好的图片路径
	 * @param markText
	 *            水印中显示的字
	 */
	@Override
	public void textWaterMark(String srcImagePath, String targetImagePath, String markText) {
		// A fresh util per call, so this class keeps no state between calls.
		ImagesWaterMarkUtil util = new ImagesWaterMarkUtil();
		util.numberWaterMark(srcImagePath, targetImagePath, markText);
	}

	/**
	 * 提取图片中的文字水印
	 * 
	 * @param srcImagePath
	 *            待添加水印的图片的路径
	 * @param targetImagePath
	 *            处理好的图片路径
	 * 
	 * 
	 */
	@Override
	public void getWaterMarkText(String srcImagePath, String targetImagePath) {
		ImagesWaterMarkUtil util = new ImagesWaterMarkUtil();
		util.getWaterMarkText(srcImagePath, targetImagePath);
	}

	/**
	 * 水印（添加图片）
	 * 
	 * @param srcImagePath
	 *            待添加水印的图片的路径
	 * @param srcSignPath
	 *            水印图片
	 * @param targetImagePath
	 *            处理好的图片路径
	 * 
	 * 
	 */
	@Override
	public void photoWaterMark(String srcImagePath, String srcSignPath, String targetImagePath) {
		ImagesWaterMarkUtil util = new ImagesWaterMarkUtil();
		// The target path is passed second and the sign image path third, the reverse of this
		// method's parameter order.
		util.photoWaterMark(srcImagePath, targetImagePath, srcSignPath);
	}

	/**
	 * 取出水印图片
	 * 
	 * @param targetImagePath
	 *            处理好的图片路径
	 * @param targetSignPath
	 *            水印图片
	 * 
	 * 
	 */
	@Override
	public void getPicWaterMark(String targetImagePath, String targetSignPath) {
		ImagesWaterMarkUtil util = new ImagesWaterMarkUtil();
		util.getPicWaterMark(targetImagePath, targetSignPath);
	}

}
