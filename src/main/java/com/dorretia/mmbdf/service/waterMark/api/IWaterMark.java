/*
 * Declares adding a text or picture watermark to an image and extracting each back; all four
 * methods return void, so any result can leave only through their path arguments.
 */
package com.dorretia.mmbdf.service.waterMark.api;

public interface IWaterMark {

    /**
     * 添加文字水印
     */
    void textWaterMark(String srcImagePath, String destImagePath,
                       String stoneIconPath);

    /**
     * 提取水印文字
     */
    void getWaterMarkText(String destImagePath, String outPath);

    /**
     * 添加图片水印
     */
    void photoWaterMark(String srcImagePath, String iconImagePath,
                        String destImagePath);

    /**
     * 提取水印图片
     */
    void getPicWaterMark(String destImagePath, String outPath);
}
