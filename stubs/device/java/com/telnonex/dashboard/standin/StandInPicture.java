package com.telnonex.dashboard.standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Stand-in camera: what the stand-in bodies photograph. One drawn
 * landscape, cropped for zoom, scaled to the wanted size and exposed by a number of stops
 * (0 is a correct exposure, each stop doubles the light), encoded as JPEG.
 */
final class StandInPicture {
	static final int WIDTH = 640;
	static final int HEIGHT = 426;
	private static BufferedImage sScene;

	private StandInPicture() {
	}

	private static synchronized BufferedImage scene() {
		if (sScene == null) {
			BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setPaint(new GradientPaint(0, 0, new Color(70, 110, 170), 0, 260, new Color(200, 190, 170)));
			g.fillRect(0, 0, WIDTH, 260);
			g.setColor(new Color(255, 235, 190));
			g.fillOval(470, 60, 70, 70);
			g.setColor(new Color(90, 100, 110));
			g.fillPolygon(new int[] {0, 150, 300, 460, 640, 640, 0}, new int[] {230, 150, 210, 130, 220, 270, 270}, 7);
			g.setPaint(new GradientPaint(0, 250, new Color(90, 120, 60), 0, HEIGHT, new Color(30, 50, 25)));
			g.fillRect(0, 250, WIDTH, HEIGHT - 250);
			for (int i = 0; i < 4; i++) {
				int x = 80 + i * 130;
				g.setColor(new Color(170 + i * 20, 150, 120));
				g.fillRect(x, 250 - i * 10, 70, 60 + i * 10);
				g.setColor(new Color(120, 40, 30));
				g.fillPolygon(new int[] {x - 8, x + 35, x + 78}, new int[] {250 - i * 10, 215 - i * 10, 250 - i * 10}, 3);
			}
			g.dispose();
			sScene = img;
		}
		return sScene;
	}

	/** The scene at width x height, zoomed around (centreX, centreY) given as fractions. */
	static byte[] jpeg(double stops, int width, int height, double zoom, double centreX, double centreY) {
		double w = WIDTH / zoom;
		double h = HEIGHT / zoom;
		int x = (int) Math.max(0, Math.min(WIDTH - w, centreX * WIDTH - w / 2));
		int y = (int) Math.max(0, Math.min(HEIGHT - h, centreY * HEIGHT - h / 2));
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(scene(), 0, 0, width, height, x, y, x + (int) w, y + (int) h, null);
		g.dispose();
		// light scales linearly; pixel values are gamma encoded, so one stop is 2^(1/2.2)
		double gain = Math.pow(2, stops / 2.2);
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++)
			lut[i] = (int) Math.min(255, Math.round(i * gain));
		int[] px = out.getRGB(0, 0, width, height, null, 0, width);
		for (int i = 0; i < px.length; i++)
			px[i] = lut[(px[i] >> 16) & 0xff] << 16 | lut[(px[i] >> 8) & 0xff] << 8 | lut[px[i] & 0xff];
		out.setRGB(0, 0, width, height, px, 0, width);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(out, "jpg", bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
