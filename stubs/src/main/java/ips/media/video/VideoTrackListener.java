/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.video;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Receives decoded video: a listener takes the form its player hands over.
 */
public interface VideoTrackListener {

	default void setVideoFormat(VideoFormat videoFormat) {
	}

	/**
	 * A frame's bytes as the video format describes them.
	 */
	default void decodedVideoFrame(byte[] frameData) {
	}

	/**
	 * A frame as an image, upright.
	 */
	default void renderImage(WritableRaster raster, BufferedImage image) {
	}
}
