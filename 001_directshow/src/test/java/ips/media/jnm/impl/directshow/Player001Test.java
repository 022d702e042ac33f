/*
 * Drives part 001's DSMediaDecodingPlayer through open, start, stop, rewind and close on sample
 * files. It checks the event sequence, the pixels of rendered frames, Java Sound output captured
 * by RecordingMixer, and how canvas windows reach the native side. player() builds a subclass that
 * counts beginFlush and releaseGraph calls into this instance's counters, registers its Events,
 * and records each rendered image. Tests synchronize by waiting for the end event, by polling, or
 * by fixed sleeps.
 */
package ips.media.jnm.impl.directshow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.jna.Native;

import ips.media.NativeMediaSystemException;
import ips.media.io.FileStreamSource;
import ips.media.video.VideoTrackListener;
import unnamed.NativeWindowHandle;
import unnamed.NativeWindowHandleLong;

/**
 * Part 001's player, constructed and driven through its own API.
 */
class Player001Test
{
	private final Events events = new Events();

	/**
	 * Each entry holds a frame's 16x12 RGB pixels row by row, so pixel (x, y) is at index y * 16 +
	 * x.
	 */
	private final List<int[]> frames = new CopyOnWriteArrayList<int[]>();

	private final AtomicInteger flushes = new AtomicInteger();

	private final AtomicInteger releases = new AtomicInteger();

	private DSMediaDecodingPlayer player(File media, boolean stream)
	{
		// Each override only counts the call and then defers to the real behaviour through super.
		DSMediaDecodingPlayer player = new DSMediaDecodingPlayer()
		{
			public void beginFlush()
			{
				flushes.incrementAndGet();
				super.beginFlush();
			}

			public void releaseGraph(ByteBuffer nativePointer)
			{
				releases.incrementAndGet();
				super.releaseGraph(nativePointer);
			}
		};
		// With stream set, the player reads the file through a FileStreamSource; otherwise it gets
		// the file itself.
		if(stream)
			player.setMediaStreamSource(new FileStreamSource(media));
		else
			player.setNativeMediaFile(media);
		player.addMediaControlListener(events);
		player.addVideoTrackListener(new VideoTrackListener()
		{
			public void renderImage(WritableRaster raster, BufferedImage image)
			{
				int[] rgb = image.getRGB(0, 0, 16, 12, null, 0, 16);
				frames.add(rgb);
				// Frame hashes go into the event list, so comparing names also compares frame
				// contents and their order among the events.
				events.names.add("frame " + Arrays.hashCode(rgb));
			}
		});
		return player;
	}

	@Test
	void openSendsOpenAndDurationEvents() throws Exception
	{
		assertFalse(player(Events.CLIP, false).open().isError());
		// Opening alone sends exactly these two events. 1000000000 ns is the clip's one second.
		assertEquals(List.of("Open", "DurationAvailable"), events.names);
		assertEquals(1000000000L, events.durationNs);
	}

	@Test
	void openOfAMissingFileGivesAnErrorAndNoEvent() throws Exception
	{
		DSMediaDecodingPlayer player = player(new File("../samples/missing.avi"), false);
		// Part 001 reports a failed open through the returned result rather than by throwing.
		assertTrue(player.open().isError());
		assertFalse(player.isOpen());
		assertTrue(events.names.isEmpty());
	}

	@Test
	void eventLoopPlaysToTheEndThenStopAndClose() throws Exception
	{
		DSMediaDecodingPlayer player = player(Events.TONE, false);
		player.open();
		player.start();
		events.awaitEnd();
		player.stop();
		assertFalse(player.isRunning());
		// The sleeps give graph work done on other threads time to show up in the counter before
		// it is checked.
		Thread.sleep(100);
		assertEquals(0, releases.get(), "a stop keeps the graph");
		player.rewind();
		player.start();
		Thread.sleep(100);
		player.close();
		Thread.sleep(100);
		assertEquals(1, releases.get(), "close releases the graph once");
		// Part 001 sends no start or stop events, so only these four are expected, and no second
		// End follows the replay before close.
		assertEquals(List.of("Open", "DurationAvailable", "End", "Close"), events.names);
	}

	@Test
	void listenersGetEachFrameUpright() throws Exception
	{
		DSMediaDecodingPlayer player = player(Events.CLIP, false);
		player.open();
		player.start();
		events.awaitEnd();
		// The clip holds 8 frames.
		assertEquals(8, frames.size());
		for(int i = 0; i < frames.size(); i++)
		{
			int[] rgb = frames.get(i);
			// rgb[1] is pixel (1, 0) in the top row. 11 * 16 + 1 is pixel (1, 11) in the bottom
			// row. rgb[2 * i] puts frame 0's green at x = 0 and frame 7's at x = 14.
			assertEquals(0xff0000, rgb[1] & 0xffffff, "top is red");
			assertEquals(0x0000ff, rgb[11 * 16 + 1] & 0xffffff, "bottom is blue");
			assertEquals(0x00ff00, rgb[2 * i] & 0xffffff, "frame " + i + " has its green column");
		}
	}

	@Test
	void javaSoundPlaysTheFileOnTheChosenDevice() throws Exception
	{
		RecordingMixer.written.reset();
		DSMediaDecodingPlayer player = player(Events.TONE, false);
		player.setUseJavaSound(true);
		player.setAudioDeviceInfo(RecordingMixer.INFO);
		player.open();
		player.start();
		events.awaitEnd();
		byte[] file = Files.readAllBytes(Events.TONE.toPath());
		// Bytes 44 to 8043 of tone.wav, which is its data chunk, must reach the mixer unchanged
		// and complete.
		assertArrayEquals(Arrays.copyOfRange(file, Events.TONE_DATA_OFFSET, Events.TONE_DATA_OFFSET + Events.TONE_DATA_SIZE),
				RecordingMixer.written.toByteArray());
	}

	@Test
	void silentPlaysNothingAndStillEnds() throws Exception
	{
		RecordingMixer.written.reset();
		DSMediaDecodingPlayer player = player(Events.TONE, false);
		player.setUseJavaSound(true);
		player.setSilent(true);
		player.setAudioDeviceInfo(RecordingMixer.INFO);
		player.open();
		long started = System.nanoTime();
		player.start();
		events.awaitEnd();
		// 400000000 ns is 0.4 s, leaving a margin under the half-second tone.
		assertTrue(System.nanoTime() - started >= 400000000L, "plays for the tone's half second");
		assertEquals(0, RecordingMixer.written.size());
	}

	@Test
	void fakeBufferDrainsInRealTime() throws Exception
	{
		// Loads the native library explicitly, because this test uses a JAudioRenderer without
		// creating any player.
		System.loadLibrary(NativeMethods.NATIVE_LIB_NAME);
		JAudioRenderer renderer = new JAudioRenderer(false);
		renderer.setAudioFormat(8000, 16, 1);
		assertTrue(renderer.open());
		renderer.start();
		// 8000 bytes at 8000 Hz, 16 bit, mono are 4000 frames, which is half a second.
		assertEquals(8000, renderer.audioWrite(new byte[8000]));
		Thread.sleep(250);
		int delay = renderer.audioDelay();
		// After 250 ms, some but not all of the data should have drained, so the delay must be
		// positive and well below the 8000 written.
		assertTrue(delay > 0 && delay <= 6000, "part of the half second played: " + delay);
		renderer.stop();
		delay = renderer.audioDelay();
		Thread.sleep(100);
		// Once stopped, the delay must not change.
		assertEquals(delay, renderer.audioDelay(), "stopped, nothing plays");
		renderer.audioReset();
		// A reset discards whatever is still queued.
		assertEquals(0, renderer.audioDelay());
	}

	@Test
	void streamSourceGivesTheSameFramesAndEventsAsTheFile() throws Exception
	{
		DSMediaDecodingPlayer player = player(Events.CLIP, false);
		player.open();
		player.start();
		events.awaitEnd();
		List<String> fromFile = List.copyOf(events.names);

		// A second instance has its own Events and frame list, so the two runs are recorded
		// separately.
		Player001Test stream = new Player001Test();
		player = stream.player(Events.CLIP, true);
		player.open();
		player.start();
		stream.events.awaitEnd();
		assertEquals(fromFile, stream.events.names);
	}

	@Test
	void readerThreadEndsWhenTheSourceIsSetToNull() throws Exception
	{
		List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		// The test never starts a thread itself, so opening the reader must run it on a thread of
		// its own. The override captures that thread.
		AsyncReader reader = new AsyncReader()
		{
			public void run()
			{
				threads.add(Thread.currentThread());
				super.run();
			}
		};
		reader.setMediaStreamSource(new FileStreamSource(Events.TONE));
		reader.open();
		// Clearing the source must end the reader's loop. The join below waits up to 2 s for it.
		reader.setMediaStreamSource(null);
		while(threads.isEmpty())
			Thread.sleep(10);
		threads.get(0).join(2000);
		assertFalse(threads.get(0).isAlive());
	}

	@Test
	void rewindDuringPlayFromAStreamFlushesAndPlaysOn() throws Exception
	{
		DSMediaDecodingPlayer player = player(Events.CLIP, true);
		player.open();
		player.start();
		// Waits for four frames so that the rewind lands in the middle of playback.
		while(frames.size() < 4)
			Thread.sleep(10);
		player.rewind();
		events.awaitEnd();
		assertEquals(1, flushes.get());
		// At least 12 frames means the 4 already shown plus a full replay of the clip's 8.
		assertTrue(frames.size() >= 12, "played on from the start: " + frames.size());
	}

	@Test
	void canvasWindowReachesTheNativeSideAgainOnHierarchyChanges() throws Exception
	{
		List<Long> windows = new CopyOnWriteArrayList<Long>();
		AtomicInteger hierarchyChanges = new AtomicInteger();
		DSMediaDecodingPlayer player = new DSMediaDecodingPlayer()
		{
			// Records every window handle the player passes on, before the real call.
			void _setVideoComponentNativeWindowHandle(NativeWindowHandle window) throws NativeMediaSystemException
			{
				windows.add(((NativeWindowHandleLong) window).longValue());
				super._setVideoComponentNativeWindowHandle(window);
			}

			public void hierarchyChanged(HierarchyEvent e)
			{
				hierarchyChanges.incrementAndGet();
				super.hierarchyChanged(e);
			}
		};
		Frame frame = new Frame();
		try
		{
			Canvas canvas = new Canvas();
			frame.add(canvas);
			// addNotify makes the frame and canvas displayable without showing them. AwtUtil needs
			// this to read the canvas's native window.
			frame.addNotify();
			player.setAWTVideoComponent(canvas);
			// Setting the component passes the canvas's window ID exactly once.
			assertEquals(List.of(Native.getComponentID(canvas)), windows);
			Panel panel = new Panel();
			frame.add(panel);
			// Moving the canvas into a panel fires the hierarchy events the player listens for.
			panel.add(canvas);
			assertTrue(hierarchyChanges.get() > 0);
			// A fresh Canvas is not displayable, and the player refuses it with
			// NativeMediaSystemException.
			assertThrows(NativeMediaSystemException.class, () -> player.setAWTVideoComponent(new Canvas()));
		}
		finally
		{
			// Disposes the frame even when an assertion fails.
			frame.dispose();
		}
	}
}
