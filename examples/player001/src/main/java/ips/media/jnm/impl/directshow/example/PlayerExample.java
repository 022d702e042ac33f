/*
 * Command-line example that plays a file with part 001's player, either from the file itself or
 * through a stream source. It prints every event, with the duration in ns, and the video format,
 * and it saves the first rendered image as frame001.png. Optionally it shows the video in an AWT
 * canvas. After opening it starts, waits up to 60 seconds for the end, then prints the position,
 * stops and closes. It exits with status 1 if open reports an error.
 */
package ips.media.jnm.impl.directshow.example;

import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;
import ips.media.io.FileStreamSource;
import ips.media.jnm.impl.directshow.DSMediaDecodingPlayer;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import unnamed.NativeMediaResult;

/**
 * Plays a media file with part 001's player, constructed and driven through its own API, and
 * prints what comes back.
 * 
 * Usage: PlayerExample MEDIA_FILE [--stream] [--javasound] [--silent] [--window]
 */
public class PlayerExample
{
	public static void main(String[] args) throws Exception
	{
		File media = new File(args[0]);
		// Options are the arguments after the media file, in any order. With no arguments, args[0]
		// throws.
		List<String> options = Arrays.asList(args).subList(1, args.length);
		DSMediaDecodingPlayer player = new DSMediaDecodingPlayer();
		if(options.contains("--stream"))
			player.setMediaStreamSource(new FileStreamSource(media));
		else
			player.setNativeMediaFile(media);
		CountDownLatch end = new CountDownLatch(1);
		player.addMediaControlListener(event -> {
			System.out.println("Event: " + event.getClass().getSimpleName() + (event instanceof MediaDurationAvailableEvent
					? " " + ((MediaDurationAvailableEvent) event).getDurationNs() + " ns" : ""));
			if(event instanceof MediaEndEvent)
				end.countDown();
		});
		player.addVideoTrackListener(new VideoTrackListener()
		{
			// Ensures that only the first rendered image is saved.
			private boolean written;

			public void setVideoFormat(VideoFormat videoFormat)
			{
				System.out.println("Video format: " + videoFormat);
			}

			public void renderImage(WritableRaster raster, BufferedImage image)
			{
				if(!written)
				{
					written = true;
					try
					{
						ImageIO.write(image, "png", new File("frame001.png"));
						System.out.println("Frame written to frame001.png");
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		if(options.contains("--window"))
		{
			Frame frame = new Frame(media.getName());
			Canvas canvas = new Canvas();
			canvas.setSize(320, 240);
			frame.add(canvas);
			frame.pack();
			// The frame is shown before the canvas is handed over, because the canvas must be
			// displayable for its native window to be read.
			frame.setVisible(true);
			player.setAWTVideoComponent(canvas);
		}
		// --silent switches Java Sound on as well, since silent is used together with it.
		player.setUseJavaSound(options.contains("--javasound") || options.contains("--silent"));
		player.setSilent(options.contains("--silent"));

		NativeMediaResult result = player.open();
		System.out.println("Open: " + result);
		if(result.isError())
			System.exit(1);
		player.start();
		if(!end.await(60, TimeUnit.SECONDS))
			System.out.println("No end event");
		System.out.println("Position: " + player.getPositionNs() + " ns");
		player.stop();
		player.close();
		// Exits explicitly, so the JVM ends even while an AWT frame is still open.
		System.exit(0);
	}
}
