/*
 * Records each event from a player as its class's simple name with "Media" and "Event" removed,
 * keeps the last reported duration, and lets a test block until an end event arrives. Tests read
 * the public list and duration directly while the player may still be writing them, which is why
 * the list is copy-on-write and the duration volatile.
 */
package ips.media.jnm.impl.directshow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ips.media.control.MediaControlListener;
import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;

/**
 * Records the events a player sends, by their class names, and waits for the end of the media.
 */
public class Events implements MediaControlListener
{
	public static final File CLIP = new File("../samples/clip.avi");
	public static final File CLIP32 = new File("../samples/clip32.avi");
	public static final File TONE = new File("../samples/tone.wav");
	/** the data chunk of tone.wav */
	public static final int TONE_DATA_OFFSET = 44, TONE_DATA_SIZE = 8000;

	public final List<String> names = new CopyOnWriteArrayList<String>();
	/**
	 * Stays -1 until a duration event arrives.
	 */
	public volatile long durationNs = -1;
	private final CountDownLatch end = new CountDownLatch(1);

	public void update(EventObject event)
	{
		// For example, MediaDurationAvailableEvent becomes "DurationAvailable" and MediaEndEvent
		// becomes "End".
		names.add(event.getClass().getSimpleName().replace("Media", "").replace("Event", ""));
		if(event instanceof MediaDurationAvailableEvent)
			durationNs = ((MediaDurationAvailableEvent) event).getDurationNs();
		if(event instanceof MediaEndEvent)
			end.countDown();
	}

	public void awaitEnd() throws InterruptedException
	{
		// Fails the test if no end event comes within 10 seconds.
		assertTrue(end.await(10, TimeUnit.SECONDS), "end of media");
	}
}
