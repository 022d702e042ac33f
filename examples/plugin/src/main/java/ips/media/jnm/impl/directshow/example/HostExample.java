/*
 * Plays a media file the way a host does for the plug-in. It picks the ServiceDescriptor for
 * NativeMediaSystem from ServiceLoader, creates and initializes the named media system by
 * reflection, and gets a player from it. Options choose file or stream input, a window, Java
 * Sound, silence, and a rewind half a second into playback. The program prints events, the format
 * and positions, saves one frame as PNG, waits up to 60 s for the end, and then stops and closes
 * the player.
 */
package ips.media.jnm.impl.directshow.example;

import ips.media.MediaDecodingPlayer;
import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;
import ips.media.io.FileStreamSource;
import ips.media.spi.NativeMediaSystem;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;
import ipsk.util.ServiceDescriptor;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Does the host's part for the plug-in: finds its service descriptor, creates the media system
 * from it and plays a media file with one of its players, printing what comes back.
 * 
 * Usage: HostExample MEDIA_FILE [--stream] [--javasound] [--silent] [--window] [--rewind]
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		File media = new File(args[0]);
		List<String> options = Arrays.asList(args).subList(1, args.length);
		ServiceDescriptor descriptor = null;
		// Keeps the last matching descriptor. If none matches, descriptor stays null and the print
		// below throws NullPointerException.
		for (ServiceDescriptor sd : ServiceLoader.load(ServiceDescriptor.class)) {
			if (sd.getServiceClass() == NativeMediaSystem.class) {
				descriptor = sd;
			}
		}
		System.out.println("Service: " + descriptor.getTitle() + " " + descriptor.getImplementationVersion() + ", "
				+ descriptor.getDescription());
		NativeMediaSystem system = (NativeMediaSystem) Class.forName(descriptor.getServiceImplementationClassname())
				.getDeclaredConstructor().newInstance();
		// The system is initialized before any player is requested from it.
		system.initialize();
		System.out.println("Media system: " + system.getTitle() + " " + system.getImplementationVersion()
				+ ", players " + system.supportsMediaDecodingPlayer() + ", capture " + system.supportsVideoCapture());

		MediaDecodingPlayer player = system.createMediaDecodingPlayer();
		if (options.contains("--stream")) {
			player.setMediaStreamSource(new FileStreamSource(media));
		} else {
			player.setNativeMediaFile(media);
		}
		CountDownLatch end = new CountDownLatch(1);
		player.addMediaControlListener(event -> {
			System.out.println("Event: " + event.getClass().getSimpleName() + (event instanceof MediaDurationAvailableEvent
					? " " + ((MediaDurationAvailableEvent) event).getDurationNs() + " ns" : ""));
			if (event instanceof MediaEndEvent) {
				end.countDown();
			}
		});
		player.addVideoTrackListener(new VideoTrackListener() {
			private VideoFormat format;

			public void setVideoFormat(VideoFormat videoFormat) {
				System.out.println("Video format: " + videoFormat);
				format = videoFormat;
			}

			public void decodedVideoFrame(byte[] frameData) {
				// Writes a PNG only for the first frame after a format arrives. Clearing the
				// format skips later frames until a new format is set.
				if (format != null) {
					writePng(format, frameData, new File("frame.png"));
					format = null;
				}
			}
		});
		if (options.contains("--window")) {
			Frame frame = new Frame(media.getName());
			Canvas canvas = new Canvas();
			canvas.setSize(320, 240);
			frame.add(canvas);
			frame.pack();
			frame.setVisible(true);
			// The canvas is already shown, so it is displayable when handed to the player.
			player.setAWTVideoComponent(canvas);
		}
		player.setUseJavaSound(options.contains("--javasound") || options.contains("--silent"));
		player.setSilent(options.contains("--silent"));

		player.open();
		player.start();
		if (options.contains("--rewind")) {
			// With --rewind, playback runs about half a second, then the player rewinds mid-play
			// and goes on to the end.
			Thread.sleep(500);
			System.out.println("Rewind at " + player.getPositionNs() + " ns");
			player.rewind();
		}
		if (!end.await(60, TimeUnit.SECONDS)) {
			System.out.println("No end event");
		}
		System.out.println("Position: " + player.getPositionNs() + " ns");
		player.rewind();
		player.stop();
		player.close();
		System.exit(0);
	}

	/**
	 * Writes a frame upright, its pixels taken as the video format lays them out.
	 */
	static void writePng(VideoFormat format, byte[] frameData, File file) {
		// Expects rows packed at w * bpp bytes with no padding. For example, 16x12 at 3 bytes per
		// pixel bottom-up puts pixel (1, 0) at stored row 11, index (11 * 16 + 1) * 3 = 531.
		int w = format.getWidth(), h = format.getHeight(), bpp = format.getBytesPerPixel();
		int[] bands = format.getBandOffsets();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Bottom-up frames store the top image row last, so row y is read from stored row
				// h - 1 - y.
				int i = ((format.isLinesBottomUp() ? h - 1 - y : y) * w + x) * bpp;
				// bands gives the byte offsets of red, green and blue in each pixel. The & 255
				// turns signed bytes into 0 to 255 before they are packed as RGB.
				image.setRGB(x, y, (frameData[i + bands[0]] & 255) << 16 | (frameData[i + bands[1]] & 255) << 8
						| frameData[i + bands[2]] & 255);
			}
		}
		try {
			ImageIO.write(image, "png", file);
			System.out.println("Frame written to " + file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
