/*
 * Draws a four-character captcha on a 100 by 40 light gray image and returns the image with its
 * text in a VerificationCode. Each call picks exactly two letters and two digits in random order,
 * draws each in a random color from one palette, then overlays eight random lines in colors from a
 * second palette. getInstance returns one shared instance built with double-checked locking.
 */
package com.dorretia.mmbdf.service.verifycode;

import com.dorretia.mmbdf.service.verifycode.api.IVerifyCodeGenerator;
import com.dorretia.mmbdf.service.verifycode.entity.VerificationCode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

/**
 * 生成验证码服务类
 */
public class VerifyCodeGenerator implements IVerifyCodeGenerator {

	private static volatile IVerifyCodeGenerator singletonInstance;

	public static IVerifyCodeGenerator getInstance() {
		if (singletonInstance == null) {
			synchronized (VerifyCodeGenerator.class) {
				if (singletonInstance == null) {
					singletonInstance = new VerifyCodeGenerator();
				}
			}
		}
		return singletonInstance;
	}

	/* 验证码算法中使用到的固定变量 */
	/** 验证码组成的字母 */
	private static final char[] CHARS = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

	/** 验证码组成的数字 */
	private static final char[] DIGIT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	/** 验证码字体随机色 */
	private static final Color[] CHAR_COLORS = { new Color(0, 0, 0),
			new Color(255, 0, 0), new Color(255, 0, 255),
			new Color(176, 48, 96), new Color(255, 97, 0),
			new Color(0, 0, 255), new Color(255, 69, 0),
			new Color(160, 32, 240), new Color(128, 42, 42),
			new Color(106, 90, 205) };

	/** 干扰线颜色 */
	private static final Color[] LINE_COLORS = { new Color(255, 255, 255),
			new Color(192, 192, 192), new Color(128, 138, 135),
			new Color(252, 230, 201), new Color(245, 222, 179),
			new Color(250, 240, 230), new Color(255, 192, 203),
			new Color(250, 255, 240), new Color(163, 148, 128),
			new Color(189, 252, 201) };

	/** 随机验证码的位数 */
	private static final int SIZE = 4;

	/** 染色线的条数 */
	private static final int LINES = 8;

	/** 图片的宽度 */
	private static final int WIDTH = 100;

	/** 图片的高度 */
	private static final int HEIGHT = 40;

	/** 字体大小 */
	private static final int FONT_SIZE = 25;

	@Override
	public VerificationCode createImage() {
		/* 设置集合初始化内容，该集合作用是随机抽取c或d，采用的机制是随机抽取后，从集合中去除，保证验证码由两个字母和两个数字组成 */
		List<String> list = new LinkedList<String>();
		// Two d and two c tokens; removing a random one per character fixes the mix at two digits
		// and two letters while their positions vary.
		list.add("d");
		list.add("d");
		list.add("c");
		list.add("c");

		/* 定义变量，随机获取字符c或者d，用于判断是字母还是数字 */
		String code = null;
		// Characters are appended in drawing order, so the text reads like the image from left to
		// right.
		StringBuffer sb = new StringBuffer();
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics graphic = image.getGraphics();
		graphic.setColor(Color.LIGHT_GRAY);
		graphic.fillRect(0, 0, WIDTH, HEIGHT);
		SecureRandom ran = new SecureRandom();
		/* 采用一个简单的算法生成足定位数的字母或数字组成的验证码，来保证生成的验证码为固定位数 */
		String type = null;
		for (int i = 0; i < SIZE; i++) {
			// The list shrinks from 4 entries to 1, so the nextInt bound runs 4, 3, 2, 1 and is
			// never zero.
			type = list.remove(ran.nextInt(list.size()));
			char ch = getChar(type);

			graphic.setColor(getCharRandomColor());

			graphic.setFont(new Font(null, Font.BOLD + Font.ITALIC, FONT_SIZE));
			// Each character gets a 25-pixel column: x is 0, 25, 50, 75 for i from 0 to 3, on
			// baseline y 26.
			graphic.drawString(ch + "", i * WIDTH / SIZE, 26);
			sb.append(ch);
		}
		/* 给图片添加干扰线 */
		for (int i = 0; i < LINES; i++) {
			graphic.setColor(getLineRandomColor());
			// Lines are drawn after the text, so they cross the characters.
			graphic.drawLine(ran.nextInt(WIDTH), ran.nextInt(HEIGHT), ran.nextInt(WIDTH), ran.nextInt(HEIGHT));
		}

		code = sb.toString();

		VerificationCode verificationCode = new VerificationCode();
		verificationCode.setImage(image);
		verificationCode.setVerification(code);

		return verificationCode;
	}

	/**
	 * 获取字母或者数字
	 * 
	 * @param type
	 * @return
	 */
	private static char getChar(String type) {
		SecureRandom ran = new SecureRandom();
		if ("c".equals(type)) {
			int n = ran.nextInt(CHARS.length);
			return CHARS[n];
		} else {
			int n = ran.nextInt(DIGIT.length);
			return DIGIT[n];
		}
	}

	/**
	 * 获取随机颜色
	 * 
	 * @return
	 */
	private static Color getCharRandomColor() {
		int n = new SecureRandom().nextInt(CHAR_COLORS.length);
		return CHAR_COLORS[n];
	}

	/**
	 * 获得干扰随机颜色
	 * 
	 * @return
	 */
	private static Color getLineRandomColor() {
		int n = new SecureRandom().nextInt(LINE_COLORS.length);
		return LINE_COLORS[n];
	}
}
