/*
 * Holds fixed dimensions for watermarking: a 512 by 512 source image and a 64 by 64 icon.
 */
package com.dorretia.mmbdf.service.waterMark.constant;

public class WaterMarkConstant {

    /**
     * 原始图像尺寸
     */
    public static final int SRC_IMAGE_WIDTH = 512;
    public static final int SRC_IMAGE_HEIGHT = 512;

    /**
     * 图标尺寸
     */
    public static final int ICON_IMAGE_WIDTH = 64;
    public static final int ICON_IMAGE_HEIGHT = 64;



}
