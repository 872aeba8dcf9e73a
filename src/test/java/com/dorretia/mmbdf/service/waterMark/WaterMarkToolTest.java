/*
 * Tests the two watermark kinds on synthetic photos written to a temporary directory. A text mark
 * must leave the image almost unchanged while making a middle band of its spectrum image brighter
 * than a band above it. A picture mark, a 64x64 black-and-white sign, must come back from the
 * marked image with every pixel on the right side of the 128 threshold. The helpers build a noisy
 * gradient from a fixed seed, then measure the mean pixel difference and the mean brightness of a
 * band.
 */
package com.dorretia.mmbdf.service.waterMark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorretia.mmbdf.service.SecurityAPI;
import com.dorretia.mmbdf.service.waterMark.api.IWaterMark;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaterMarkToolTest {

    @TempDir
    Path dir;

    private final IWaterMark waterMark = SecurityAPI.waterMark();

    @Test
    void textMarkIsHiddenInTheImageAndShowsInItsSpectrum() throws Exception {
        String src = photo("src.png", 400, 300);
        String marked = dir.resolve("marked.png").toString();
        // The arguments are the source path, the output path and the mark text.
        waterMark.textWaterMark(src, marked, "8f14e45f-ceea-467f-a0e6-8d2ac0b6e4a1");

        BufferedImage before = ImageIO.read(new File(src));
        BufferedImage after = ImageIO.read(new File(marked));
        assertEquals(before.getWidth(), after.getWidth());
        // Only the low 8 bits of each RGB value, the blue channel, are compared; the mean absolute
        // difference must stay below 6 of 255.
        assertTrue(meanAbsDiff(before, after) < 6, "the marked image looks like the source");

        String plainSpectrum = dir.resolve("plain-spectrum.png").toString();
        String markedSpectrum = dir.resolve("marked-spectrum.png").toString();
        // getWaterMarkText writes a spectrum image rather than returning text, and the unmarked
        // source is run through it too as a baseline.
        waterMark.getWaterMarkText(src, plainSpectrum);
        waterMark.getWaterMarkText(marked, markedSpectrum);
        // the text lies in the middle band of the spectrum: it is far brighter there once marked
        double plain = bandContrast(ImageIO.read(new File(plainSpectrum)));
        double mark = bandContrast(ImageIO.read(new File(markedSpectrum)));
        // The unmarked contrast must be near zero (below 2 either way) and the marked one more
        // than 5 levels above it.
        assertTrue(Math.abs(plain) < 2 && mark > plain + 5, "spectrum band contrast " + plain + " -> " + mark);
    }

    @Test
    void pictureMarkIsRecoveredPixelForPixel() throws Exception {
        String src = photo("src.png", 600, 450);
        // A gray image makes sample 0 of the raster the brightness compared after recovery.
        BufferedImage sign = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = sign.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString("OK", 4, 48);
        g.dispose();
        File signFile = dir.resolve("sign.png").toFile();
        ImageIO.write(sign, "png", signFile);

        String marked = dir.resolve("marked.png").toString();
        String recovered = dir.resolve("recovered.png").toString();
        // photoWaterMark takes the source, the sign file and the output. getPicWaterMark then
        // reads only the marked image and writes the recovered sign.
        waterMark.photoWaterMark(src, signFile.getPath(), marked);
        waterMark.getPicWaterMark(marked, recovered);

        BufferedImage out = ImageIO.read(new File(recovered));
        assertEquals(64, out.getWidth());
        int wrong = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Each pixel is reduced to a binary value at 128, so small gray shifts in the
                // recovered sign are tolerated but a pixel that crosses the threshold is not.
                boolean expected = (sign.getRaster().getSample(x, y, 0)) >= 128;
                boolean actual = (out.getRGB(x, y) & 0xff) >= 128;
                if (expected != actual) {
                    wrong++;
                }
            }
        }
        assertEquals(0, wrong, "pixels of the sign recovered wrongly");
    }

    /** 平滑的渐变加上噪声，近似照片 */
    private String photo(String name, int w, int h) throws Exception {
        // The fixed seed 7 makes the image identical on every run.
        Random random = new Random(7);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // At x = w/2 red is 60 + 60 = 120 plus noise from -3 to +3. clamp keeps every
                // channel within 0..255.
                int r = clamp(60 + 120 * x / w + random.nextInt(7) - 3);
                int g = clamp(80 + 100 * y / h + random.nextInt(7) - 3);
                int b = clamp(150 - 60 * (x + y) / (w + h) + random.nextInt(7) - 3);
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        File f = dir.resolve(name).toFile();
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static double meanAbsDiff(BufferedImage a, BufferedImage b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // b is read at a's coordinates, so it must be at least as large as a; the caller
                // checks only that the widths match.
                sum += Math.abs((a.getRGB(x, y) & 0xff) - (b.getRGB(x, y) & 0xff));
            }
        }
        return (double) sum / (a.getWidth() * a.getHeight());
    }

    /** 频谱中线上方一条带（文字所在）的平均亮度减去更上方同样一条带的平均亮度 */
    private static double bandContrast(BufferedImage spectrum) {
        int h = spectrum.getHeight();
        // For a 300-row spectrum the two bands start at rows 134 and 75, each 16 rows high.
        return bandMean(spectrum, h / 2 - 16) - bandMean(spectrum, h / 4);
    }

    private static double bandMean(BufferedImage spectrum, int top) {
        long sum = 0;
        int n = 0;
        for (int y = top; y < top + 16; y++) {
            // Only the middle half of the columns is sampled: for width 400 that is x from 100 to
            // 299.
            for (int x = spectrum.getWidth() / 4; x < spectrum.getWidth() * 3 / 4; x++) {
                sum += spectrum.getRaster().getSample(x, y, 0);
                n++;
            }
        }
        return (double) sum / n;
    }
}
