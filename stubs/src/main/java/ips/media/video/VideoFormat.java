/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.video;

import java.util.Arrays;

/**
 * Layout of decoded frames: interleaved 8 bit bands, rows top-down unless linesBottomUp.
 */
public class VideoFormat {

	/**
	 * Uncompressed RGB, the one codec type supported.
	 */
	public static final int BI_RGB = 0;

	private final int bytesPerPixel;

	private final int[] bandOffsets;

	private final boolean hasAlpha;

	private final boolean linesBottomUp;

	private final int width;

	private final int height;

	public VideoFormat(int bytesPerPixel, int[] bandOffsets, boolean hasAlpha, boolean linesBottomUp, int width,
			int height) {
		this.bytesPerPixel = bytesPerPixel;
		this.bandOffsets = bandOffsets;
		this.hasAlpha = hasAlpha;
		this.linesBottomUp = linesBottomUp;
		this.width = width;
		this.height = height;
	}

	/**
	 * Format of upright frames of 24 bit R, G, B pixels.
	 */
	public static VideoFormat create(int width, int height, int compressionType) {
		return new VideoFormat(3, new int[] { 0, 1, 2 }, false, false, width, height);
	}

	public static boolean isVideoCodecTypeSupported(int compressionType) {
		return compressionType == BI_RGB;
	}

	public int getBytesPerPixel() {
		return bytesPerPixel;
	}

	public int[] getBandOffsets() {
		return bandOffsets;
	}

	public boolean isLinesBottomUp() {
		return linesBottomUp;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return width + "x" + height + ", " + (8 * bytesPerPixel) + " bit, bands " + Arrays.toString(bandOffsets)
				+ (hasAlpha ? ", alpha" : "") + (linesBottomUp ? ", bottom-up" : ", top-down");
	}
}
