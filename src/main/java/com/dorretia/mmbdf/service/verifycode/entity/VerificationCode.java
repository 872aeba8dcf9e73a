/*
 * Pairs a captcha image with the text drawn on it, as two plain mutable properties with no checks.
 */
package com.dorretia.mmbdf.service.verifycode.entity;

import java.awt.image.BufferedImage;

/**
 * 验证码：图片及其显示的文字
 */
public class VerificationCode {

	/** 验证码图片 */
	private BufferedImage image;

	/** 验证码文字 */
	private String verification;

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getVerification() {
		return verification;
	}

	public void setVerification(String verification) {
		this.verification = verification;
	}
}
