/*
 * Tests part 002 the way a host loads it. The first ServiceDescriptor found by ServiceLoader names
 * the media system class, which is instantiated and initialized once for all tests. player()
 * subclasses DSMediaDecodingPlayer to record flushes, graph builds, canvas sizes and the thread
 * running waitForEvent. It also collects the video format and copies of raw decoded frames. Event
 * names, with frame hashes mixed in, are compared with exact expected sequences.
 */
package ips.media.jnm.impl.directshow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.io.FileStreamSource;
import ips.media.spi.NativeMediaSystem;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;
import ipsk.util.ServiceDescriptor;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in as the host runs it: descriptor, media system, and players from it.
 */
class PluginTest {

	/**
	 * Shared by all tests and set once in initialize.
	 */
	private static NativeMediaSystem system;

	private final Events events = new Events();

	private final List<Object> video = new CopyOnWriteArrayList<Object>();

	private final AtomicInteger flushes = new AtomicInteger();

	/**
	 * Entries such as "graph canvas", "graph 42", "320x240" or "800x400 logical", in call order.
	 */
	private final List<String> graph = new CopyOnWriteArrayList<String>();

	/**
	 * Volatile because the player's event thread writes it and the test thread reads it.
	 */
	private volatile Thread eventThread;

	@BeforeAll
	static void initialize() throws Exception {
		// findFirst().get() throws NoSuchElementException if no descriptor is registered.
		ServiceDescriptor descriptor = ServiceLoader.load(ServiceDescriptor.class).findFirst().get();
		system = (NativeMediaSystem) Class.forName(descriptor.getServiceImplementationClassname())
				.getDeclaredConstructor().newInstance();
		system.initialize();
	}

	/**
	 * A player of the media system's class that records what it hands on.
	 */
	private DSMediaDecodingPlayer player(File media, boolean stream) {
		DSMediaDecodingPlayer player = new DSMediaDecodingPlayer() {
			public void beginFlush() {
				flushes.incrementAndGet();
				super.beginFlush();
			}

			public void buildGraph(ByteBuffer nativePointer, Component awtVideoComponent, long window)
					throws NativeMediaSystemException {
				// Records "canvas" when an AWT component is given, otherwise the raw window value.
				graph.add("graph " + (awtVideoComponent != null ? "canvas" : window));
				super.buildGraph(nativePointer, awtVideoComponent, window);
			}

			public void setVideoCanvasSize(ByteBuffer nativePointer, int x, int y, int width, int height, boolean logical) {
				graph.add(width + "x" + height + (logical ? " logical" : ""));
				super.setVideoCanvasSize(nativePointer, x, y, width, height, logical);
			}

			public void waitForEvent(ByteBuffer nativePointer) {
				eventThread = Thread.currentThread();
				super.waitForEvent(nativePointer);
			}
		};
		if (stream) {
			player.setMediaStreamSource(new FileStreamSource(media));
		} else {
			player.setNativeMediaFile(media);
		}
		player.addMediaControlListener(events);
		player.addVideoTrackListener(new VideoTrackListener() {
			public void setVideoFormat(VideoFormat videoFormat) {
				video.add(videoFormat);
			}

			public void decodedVideoFrame(byte[] frameData) {
				// Stores a copy, so the recorded frame stays as it was delivered whatever later
				// happens to the array.
				video.add(frameData.clone());
				events.names.add("frame " + Arrays.hashCode(frameData));
			}
		});
		return player;
	}

	private void play(MediaDecodingPlayer player) throws Exception {
		player.open();
		player.start();
		events.awaitEnd();
	}

	@Test
	void hostFindsTheDescriptorAndItsMediaSystem() throws Exception {
		NativeMediaDirectShowServiceDescriptor descriptor = (NativeMediaDirectShowServiceDescriptor) ServiceLoader
				.load(ServiceDescriptor.class).findFirst().get();
		assertEquals(NativeMediaSystem.class, descriptor.getServiceClass());
		assertTrue(Class.forName(descriptor.getServiceImplementationClassname()).getDeclaredConstructor()
				.newInstance() instanceof NativeMediaSystem);
		assertEquals("DirectShow", descriptor.getTitle().toString());
		URL url = new URL("file:/plugins/directshow.jar");
		descriptor.setPackageURL(url);
		assertEquals(url, descriptor.getPackageURL());
	}

	@Test
	void mediaSystemIsInitializedAndCreatesPlayers() {
		// Checks the static flag after the shared initialize call in @BeforeAll.
		assertTrue(DSVideoSystem.initialized);
		assertTrue(system.supportsMediaDecodingPlayer());
		assertFalse(system.supportsVideoCapture());
		assertTrue(system.createMediaDecodingPlayer() instanceof DSMediaDecodingPlayer);
	}

	@Test
	void openSendsOpenThenDurationInNs() throws Exception {
		MediaDecodingPlayer player = player(Events.CLIP, false);
		player.open();
		assertEquals(List.of("Open", "DurationAvailable"), events.names);
		assertEquals(1000000000L, events.durationNs);
		player.close();
	}

	@Test
	void openOfAMissingOrNonRiffFileThrowsAndSendsNoEvent() {
		// Unlike part 001, part 002's open throws on failure. A text file that is not RIFF is
		// refused as well.
		assertThrows(NativeMediaSystemException.class, player(new File("../samples/missing.avi"), false)::open);
		assertThrows(NativeMediaSystemException.class, player(new File("../samples/not-media.txt"), false)::open);
		assertTrue(events.names.isEmpty());
	}

	@Test
	void playsToTheEndAndEachControlSendsItsEvent() throws Exception {
		DSMediaDecodingPlayer player = player(Events.TONE, false);
		play(player);
		// 500000000 ns: the tone has played to its half-second end.
		assertEquals(500000000L, player.getPositionNs());
		player.rewind();
		assertEquals(0, player.getPositionNs());
		player.start();
		Thread.sleep(200);
		player.pause();
		long paused = player.getPositionNs();
		Thread.sleep(100);
		// The position must have moved and must then stay fixed for 100 ms while paused.
		assertTrue(paused > 0 && paused == player.getPositionNs(), "paused at " + paused);
		player.stop();
		// The interrupt flag is set before close. Thread.interrupted checks that close left it set
		// and also clears it for later tests.
		Thread.currentThread().interrupt();
		player.close();
		assertTrue(Thread.interrupted(), "an interrupted caller keeps its interrupt");
		assertFalse(eventThread.isAlive(), "close waits for the event thread");
		// Both pause and stop send Stopped, so it appears twice.
		assertEquals(List.of("Open", "DurationAvailable", "Started", "End", "Started", "Stopped", "Stopped", "Close"),
				events.names);
	}

	@Test
	void listenersGetTheFormatThenEachFrame() throws Exception {
		play(player(Events.CLIP, false));
		VideoFormat format = (VideoFormat) video.get(0);
		// The format prints its size, bit depth, byte order of the colour bands and row order.
		assertEquals("16x12, 24 bit, bands [2, 1, 0], bottom-up", format.toString());
		// The format plus the clip's 8 frames.
		assertEquals(9, video.size());
		byte[] frame = (byte[]) video.get(1);
		// Rows are 16 * 3 = 48 bytes. Bytes 3 to 5 are pixel 1 of the first stored row, which is
		// the bottom row in a bottom-up frame. With bands [2, 1, 0], (-1, 0, 0) means blue 255.
		assertArrayEquals(new byte[] { -1, 0, 0 }, Arrays.copyOfRange(frame, 3, 6), "bottom row first, blue");
		// Offset 11 * 48 starts the last stored row, which is the top row: pixel 0 is green, pixel
		// 1 is red.
		assertArrayEquals(new byte[] { 0, -1, 0, 0, 0, -1 }, Arrays.copyOfRange(frame, 11 * 48, 11 * 48 + 6),
				"top row last, green column then red");

		PluginTest clip32 = new PluginTest();
		clip32.play(clip32.player(Events.CLIP32, false));
		assertEquals("16x12, 32 bit, bands [2, 1, 0], top-down", clip32.video.get(0).toString());
		// At 4 bytes per pixel, bytes 4 to 6 are pixel 1 of the top row, which comes first in a
		// top-down frame: red.
		assertArrayEquals(new byte[] { 0, 0, -1 }, Arrays.copyOfRange((byte[]) clip32.video.get(1), 4, 7), "top row first, red");
	}

	@Test
	void javaSoundPlaysWhatTheFileHoldsOnTheChosenDeviceAndSilentPlaysNothing() throws Exception {
		byte[] tone = Files.readAllBytes(Events.TONE.toPath());
		// Four runs: each file, with and without silent. Each run uses a fresh instance so its
		// records start empty.
		for (File media : new File[] { Events.TONE, Events.CLIP }) {
			for (boolean silent : new boolean[] { false, true }) {
				RecordingMixer.written.reset();
				PluginTest test = new PluginTest();
				DSMediaDecodingPlayer player = test.player(media, false);
				player.setUseJavaSound(true);
				player.setSilent(silent);
				player.setAudioDeviceInfo(RecordingMixer.INFO);
				test.play(player);
				player.close();
				if (silent) {
					assertEquals(0, RecordingMixer.written.size());
				} else if (media == Events.TONE) {
					assertArrayEquals(Arrays.copyOfRange(tone, Events.TONE_DATA_OFFSET, Events.TONE_DATA_OFFSET
							+ Events.TONE_DATA_SIZE), RecordingMixer.written.toByteArray());
				} else {
					// Without silent, the clip's audio is expected to reach the mixer as 16000
					// bytes.
					assertEquals(16000, RecordingMixer.written.size(), "the AVI's second of audio");
				}
			}
		}
	}

	@Test
	void streamSourceGivesTheSameFramesAndEventsAsTheFile() throws Exception {
		play(player(Events.CLIP, false));
		PluginTest stream = new PluginTest();
		stream.play(stream.player(Events.CLIP, true));
		assertEquals(events.names, stream.events.names);
	}

	@Test
	void rewindDuringPlayFromAStreamFlushesAndPlaysOn() throws Exception {
		DSMediaDecodingPlayer player = player(Events.CLIP, true);
		player.open();
		player.start();
		// Five entries are the format plus four frames.
		while (video.size() < 5) {
			Thread.sleep(10);
		}
		player.rewind();
		events.awaitEnd();
		assertEquals(1, flushes.get());
		// 13 entries are the format, the 4 frames before the rewind and a full replay of 8.
		assertTrue(video.size() >= 13, "played on from the start: " + video.size());
	}

	@Test
	void readerThreadHandsOverWhatItFilledAndEndsWithoutASource() throws Exception {
		AsyncReader reader = new AsyncReader();
		reader.setMediaStreamSource(new FileStreamSource(Events.TONE));
		reader.open();
		// Here the test runs the reader on a thread it starts itself.
		Thread thread = new Thread(reader);
		thread.start();
		ByteBuffer buf = ByteBuffer.allocate(4);
		// Asks for bytes into a 4-byte buffer. waitForNext must hand that same buffer back within
		// 5 seconds.
		reader.request(null, 0, buf, 1);
		Thread.sleep(200);
		assertSame(buf, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reader.waitForNext(1000)).buf);
		// A WAV file starts with the four bytes "RIFF".
		assertEquals("RIFF", new String(buf.array(), StandardCharsets.US_ASCII));
		// Clearing the source must let the reader's thread end within the one-second join.
		reader.setMediaStreamSource(null);
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	void canvasIsToldItsSizeOnOpenAndOnResizeAndSwingIsRefused() throws Exception {
		Frame frame = new Frame();
		try {
			Canvas canvas = new Canvas();
			canvas.setSize(320, 240);
			frame.add(canvas);
			frame.addNotify();
			DSMediaDecodingPlayer player = player(Events.CLIP, false);
			player.setAWTVideoComponent(canvas);
			player.open();
			canvas.setSize(200, 100);
			// Polls up to 200 times at 10 ms, about 2 s, for the resize to reach the native side.
			for (int i = 0; i < 200 && graph.size() < 3; i++) {
				Thread.sleep(10);
			}
			// The graph is built for the canvas, then told the canvas's size at open and again
			// after the resize.
			assertEquals(List.of("graph canvas", "320x240", "200x100"), graph);
			player.close();

			JPanel panel = new JPanel();
			frame.add(panel);
			// A Swing JPanel is refused as the video component.
			assertThrows(NativeMediaSystemException.class, () -> player.setAWTVideoComponent(panel));
		} finally {
			frame.dispose();
		}
		graph.clear();
		String version = System.getProperty("java.version");
		// The java.version value is changed only while the player is constructed and restored
		// right after, so only construction sees it.
		System.setProperty("java.version", "1.8.0_101");
		DSMediaDecodingPlayer player = player(Events.CLIP, false);
		System.setProperty("java.version", version);
		player.setVideoComponentNativePointer(42);
		player.open();
		// With native pointer 42, the graph gets that window value and a logical 800x400 canvas
		// size.
		assertEquals(List.of("graph 42", "800x400 logical"), graph);
		player.close();
	}
}
