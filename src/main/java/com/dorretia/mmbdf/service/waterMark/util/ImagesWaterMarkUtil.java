/*
 * Hides a watermark in an image and recovers it with OpenCV, in two independent schemes, once init
 * has loaded the native library. For text, textMask draws the string into a spectrum-sized mask,
 * numberWaterMark overwrites the masked DFT coefficients of each colour channel and inverts them,
 * and getWaterMarkText renders the log spectrum so the text can be seen. For images,
 * photoWaterMark resizes both pictures and, in each tile that block cuts out, embedBit forces one
 * DCT coefficient pair to encode one watermark pixel. getPicWaterMark reads each pixel back by
 * comparing the same pair, and read and write turn OpenCV's silent failures into exceptions.
 */
package com.dorretia.mmbdf.service.waterMark.util;

import com.dorretia.mmbdf.service.waterMark.constant.WaterMarkConstant;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于OpenCV的盲水印工具<br>
 * 文字水印：文字写入图像各通道的频域（DFT）高频部分，提取时输出频谱图，文字在频谱图中可见<br>
 * 图片水印：图像缩放为512x512，水印图缩放为64x64并二值化，每个水印像素写入一个8x8块的DCT中频系数的大小关系
 */
public class ImagesWaterMarkUtil {

	/** 日志对象 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ImagesWaterMarkUtil.class);

	/** 文字水印在空域引起的均方根变化（灰度级） */
	private static final double TEXT_RMS = 3.0;

	/** 文字占频谱宽度的比例 */
	private static final double TEXT_WIDTH_RATE = 0.8;

	/** 每个水印像素对应的块大小 */
	private static final int BLOCK = WaterMarkConstant.SRC_IMAGE_WIDTH / WaterMarkConstant.ICON_IMAGE_WIDTH;

	/** 写入水印的两个DCT中频系数的位置 */
	private static final int[] COEF_A = { 3, 4 };
	/**
	 * A and B are mirror positions inside a tile, so a tile must be at least 5 by 5; the bit lives
	 * only in which of the two is larger.
	 */
	private static final int[] COEF_B = { 4, 3 };

	/** 两个系数之差的最小值 */
	private static final double STRENGTH = 30.0;

	/**
	 * 加载OpenCV动态库
	 *
	 * @param path 动态库文件路径
	 */
	public static void init(String path) {
		// Must run before any other method, since Mat and the Core calls are native. System.load
		// needs an absolute path and throws UnsatisfiedLinkError if the file is missing.
		System.load(path);
		LOGGER.info("OpenCV动态库已加载：{}", path);
	}

	/**
	 * 添加文字水印
	 *
	 * @param srcImagePath    原图路径
	 * @param targetImagePath 添加水印后的图片路径
	 * @param text            水印文字
	 */
	public void numberWaterMark(String srcImagePath, String targetImagePath, String text) {
		Mat src = read(srcImagePath, Imgcodecs.IMREAD_COLOR);
		Mat mask = textMask(src.size(), text);
		// Sizes the written coefficients from TEXT_RMS. The value grows with rows*cols because
		// idft with DFT_SCALE divides by that, and it shrinks with the square root of the masked
		// count. For a 100x100 image with 2000 masked points, 3*10000/sqrt(4000)/sqrt(2) is about
		// 335.
		double value = TEXT_RMS * src.rows() * src.cols() / Math.sqrt(2.0 * Core.countNonZero(mask)) / Math.sqrt(2.0);

		List<Mat> channels = new ArrayList<>();
		Core.split(src, channels);
		for (int i = 0; i < channels.size(); i++) {
			Mat complex = dft(channels.get(i));
			// Replaces rather than adds to both the real and the imaginary part at each masked
			// point, so the image's own content at those frequencies is lost.
			complex.setTo(new Scalar(value, value), mask);
			// DFT_SCALE divides by rows*cols, bringing values back to pixel range after the
			// unscaled forward dft.
			Core.idft(complex, complex, Core.DFT_SCALE);
			List<Mat> planes = new ArrayList<>();
			Core.split(complex, planes);
			Mat channel = new Mat();
			// Keeps only the real plane; convertTo CV_8U rounds and clamps to 0..255.
			planes.get(0).convertTo(channel, CvType.CV_8U);
			channels.set(i, channel);
		}
		Mat target = new Mat();
		Core.merge(channels, target);
		write(targetImagePath, target);
	}

	/**
	 * 提取文字水印：输出图片的频谱图
	 *
	 * @param srcImagePath    含水印的图片路径
	 * @param targetImagePath 频谱图路径
	 */
	public void getWaterMarkText(String srcImagePath, String targetImagePath) {
		// Reads grayscale although each colour channel was marked. Grey is a weighted sum of the
		// channels with weights adding to 1, and the DFT is linear, so the masked coefficients
		// carry about the same value here.
		Mat src = read(srcImagePath, Imgcodecs.IMREAD_GRAYSCALE);
		List<Mat> planes = new ArrayList<>();
		Core.split(dft(src), planes);
		Mat magnitude = new Mat();
		Core.magnitude(planes.get(0), planes.get(1), magnitude);
		// Adding 1 avoids log(0). The log compresses the large low-frequency terms so the faint
		// text stays visible after scaling.
		Core.add(magnitude, Scalar.all(1), magnitude);
		Core.log(magnitude, magnitude);
		Mat spectrum = new Mat();
		// No quadrant shift is applied, so the text appears in the middle of the map, where
		// textMask put it.
		Core.normalize(magnitude, spectrum, 0, 255, Core.NORM_MINMAX, CvType.CV_8U);
		write(targetImagePath, spectrum);
	}

	/**
	 * 添加图片水印
	 *
	 * @param srcImagePath    原图路径
	 * @param targetImagePath 添加水印后的图片路径（512x512）
	 * @param srcSignPath     水印图片路径
	 */
	public void photoWaterMark(String srcImagePath, String targetImagePath, String srcSignPath) {
		Mat src = read(srcImagePath, Imgcodecs.IMREAD_COLOR);
		// The output is always this constant size whatever the input's aspect ratio, and
		// getPicWaterMark resizes to the same size so the tiles line up.
		Imgproc.resize(src, src, new Size(WaterMarkConstant.SRC_IMAGE_WIDTH, WaterMarkConstant.SRC_IMAGE_HEIGHT));
		Mat sign = read(srcSignPath, Imgcodecs.IMREAD_GRAYSCALE);
		Imgproc.resize(sign, sign, new Size(WaterMarkConstant.ICON_IMAGE_WIDTH, WaterMarkConstant.ICON_IMAGE_HEIGHT), 0, 0,
				Imgproc.INTER_AREA);

		List<Mat> channels = new ArrayList<>();
		Core.split(src, channels);
		for (int c = 0; c < channels.size(); c++) {
			Mat channel = new Mat();
			// Core.dct accepts only floating-point data, hence CV_32F.
			channels.get(c).convertTo(channel, CvType.CV_32F);
			for (int y = 0; y < WaterMarkConstant.ICON_IMAGE_HEIGHT; y++) {
				for (int x = 0; x < WaterMarkConstant.ICON_IMAGE_WIDTH; x++) {
					// A watermark pixel of 128 or more becomes a true bit. The tile is a view into
					// channel, so embedBit's writes land there.
					embedBit(block(channel, x, y), sign.get(y, x)[0] >= 128);
				}
			}
			Mat out = new Mat();
			// Rounding and clamping back to 8 bits shifts each tile a little after embedding, and
			// the STRENGTH margin has to absorb this for extraction to read the same bit.
			channel.convertTo(out, CvType.CV_8U);
			channels.set(c, out);
		}
		Mat target = new Mat();
		Core.merge(channels, target);
		write(targetImagePath, target);
	}

	/**
	 * 提取图片水印
	 *
	 * @param targetImagePath 含水印的图片路径
	 * @param targetSignPath  提取出的水印图片路径（64x64）
	 */
	public void getPicWaterMark(String targetImagePath, String targetSignPath) {
		// Grayscale suffices because every channel received the same bit and the grey weights are
		// positive: when every channel's pair leans the same way, the mix leans that way too.
		Mat src = read(targetImagePath, Imgcodecs.IMREAD_GRAYSCALE);
		Imgproc.resize(src, src, new Size(WaterMarkConstant.SRC_IMAGE_WIDTH, WaterMarkConstant.SRC_IMAGE_HEIGHT));
		Mat image = new Mat();
		src.convertTo(image, CvType.CV_32F);
		Mat sign = new Mat(WaterMarkConstant.ICON_IMAGE_HEIGHT, WaterMarkConstant.ICON_IMAGE_WIDTH, CvType.CV_8U);
		for (int y = 0; y < WaterMarkConstant.ICON_IMAGE_HEIGHT; y++) {
			for (int x = 0; x < WaterMarkConstant.ICON_IMAGE_WIDTH; x++) {
				Mat dct = new Mat();
				Core.dct(block(image, x, y), dct);
				// The comparison is strict, so equal coefficients read as a false bit, written as
				// black.
				boolean bit = dct.get(COEF_A[0], COEF_A[1])[0] > dct.get(COEF_B[0], COEF_B[1])[0];
				sign.put(y, x, bit ? 255 : 0);
			}
		}
		write(targetSignPath, sign);
	}

	/**
	 * 水印文字在频谱中的位置（频谱中部，即最高频部分）
	 */
	private Mat textMask(Size size, String text) {
		Mat mask = Mat.zeros(size, CvType.CV_8U);
		int font = Imgproc.FONT_HERSHEY_SIMPLEX;
		int[] baseLine = new int[1];
		// Measures at scale 1 and thickness 1 to find the scale that makes the text
		// TEXT_WIDTH_RATE of the width. A width of 1000 and a unit width of 200 give scale 4.0 and
		// thickness 4.
		Size unit = Imgproc.getTextSize(text, font, 1.0, 1, baseLine);
		double scale = size.width * TEXT_WIDTH_RATE / unit.width;
		int thickness = Math.max(1, (int) Math.round(scale));
		// Measured again with the final thickness, because thicker strokes widen the text.
		Size textSize = Imgproc.getTextSize(text, font, scale, thickness, baseLine);
		// 文字在中线上方，镜像的文字在中线下方，互不重叠
		Point org = new Point((size.width - textSize.width) / 2, size.height / 2 - textSize.height / 2);
		Imgproc.putText(mask, text, org, font, scale, Scalar.all(255), thickness);
		// 频谱共轭对称，镜像位置写入同样的文字，逆变换后的实部保留全部水印
		Mat flipped = new Mat();
		Core.flip(mask, flipped, -1);
		// The OR keeps both the text and its point-mirrored copy in one mask.
		Core.bitwise_or(mask, flipped, mask);
		return mask;
	}

	/**
	 * 单通道图像的DFT，结果为双通道（实部、虚部）
	 */
	private Mat dft(Mat channel) {
		Mat real = new Mat();
		channel.convertTo(real, CvType.CV_32F);
		List<Mat> planes = new ArrayList<>();
		planes.add(real);
		planes.add(Mat.zeros(real.size(), CvType.CV_32F));
		Mat complex = new Mat();
		Core.merge(planes, complex);
		Core.dft(complex, complex);
		return complex;
	}

	/**
	 * 第(x, y)个块，与原图共享数据
	 */
	private Mat block(Mat image, int x, int y) {
		// Rows come from y and columns from x; an index past the image edge makes submat throw.
		return image.submat(y * BLOCK, (y + 1) * BLOCK, x * BLOCK, (x + 1) * BLOCK);
	}

	/**
	 * 调整块的两个DCT系数：bit为true时A比B大STRENGTH以上，否则B比A大STRENGTH以上
	 */
	private void embedBit(Mat block, boolean bit) {
		Mat dct = new Mat();
		Core.dct(block, dct);
		double a = dct.get(COEF_A[0], COEF_A[1])[0];
		double b = dct.get(COEF_B[0], COEF_B[1])[0];
		// diff is the margin in the wanted direction; a tile already ahead by STRENGTH is left
		// untouched.
		double diff = bit ? a - b : b - a;
		if (diff < STRENGTH) {
			double mean = (a + b) / 2;
			// Keeps the pair's mean and spreads the two values STRENGTH apart. For example, a=10
			// and b=5 with bit true become 22.5 and -7.5.
			double half = bit ? STRENGTH / 2 : -STRENGTH / 2;
			dct.put(COEF_A[0], COEF_A[1], mean + half);
			dct.put(COEF_B[0], COEF_B[1], mean - half);
			Core.idct(dct, dct);
			// copyTo writes through the shared submat into the whole channel.
			dct.copyTo(block);
		}
	}

	private Mat read(String path, int flag) {
		// imread reports a missing or unreadable file only by returning an empty Mat.
		Mat mat = Imgcodecs.imread(path, flag);
		if (mat.empty()) {
			throw new IllegalArgumentException("读取图片失败：" + path);
		}
		return mat;
	}

	private void write(String path, Mat mat) {
		// imwrite picks the format from the file extension and returns false on failure.
		if (!Imgcodecs.imwrite(path, mat)) {
			throw new IllegalStateException("写入图片失败：" + path);
		}
	}
}
