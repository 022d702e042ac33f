/*
 * Java Sound mixer provider for tests. Its mixer and lines are dynamic proxies: each write is
 * appended to the shared static buffer, and the reported frame position is the number of bytes
 * written divided by the frame size. Played data therefore counts as done at once. Tests reset the
 * buffer before each run. Calls to any other method return false, 0, 0L or null according to the
 * return type.
 */
package ips.media.jnm.impl.directshow;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A Java Sound mixer for the tests whose lines record what is written to them and play it at once.
 */
public class RecordingMixer extends MixerProvider
{
	public static final Mixer.Info INFO = new Mixer.Info("Recording", "tests", "records what is written", "1") {};

	public static final ByteArrayOutputStream written = new ByteArrayOutputStream();

	/**
	 * Stays 1 until a line is opened with an AudioFormat.
	 */
	private static volatile int frameSize = 1;

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		return (Mixer) proxy(Mixer.class);
	}

	private static Object proxy(Class<?> type)
	{
		return Proxy.newProxyInstance(RecordingMixer.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			switch(m.getName())
			{
				case "getLine":
					return proxy(SourceDataLine.class);
				case "open":
					if(a != null && a[0] instanceof AudioFormat)
						frameSize = ((AudioFormat) a[0]).getFrameSize();
					return null;
				case "write":
					written.write((byte[]) a[0], (int) a[1], (int) a[2]);
					return a[2];
				case "getLongFramePosition":
					// For example, 8000 bytes written with 2-byte frames give position 4000.
					return (long) written.size() / frameSize;
				case "getBufferSize":
					return 4000;
			}
			Class<?> r = m.getReturnType();
			// Default return value for every method not handled above.
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		});
	}
}
