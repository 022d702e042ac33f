package ips.media.jnm.impl.directshow;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import ips.media.event.MediaControlEventTransferAgent;

/**
 * Audio renderer for the native graph: plays what it is written on a Java Sound line. Without a
 * line (no device, or disabled) it keeps time on a fake buffer that drains in real time.
 */
public class JAudioRenderer
{
	/**
	 * Compile-time constant; while false, any code guarded by it is dropped by the compiler.
	 */
	private static final boolean DEBUG = false;
	private MediaControlEventTransferAgent mceta;
	private Mixer.Info audioDeviceInfo;
	private SourceDataLine sdl;
	private long audioFramePositionSync;
	/**
	 * Volatile longs are read and written atomically as whole 64-bit values and are visible across
	 * threads. Plain longs such as audioFramePositionSync carry neither guarantee when another
	 * thread touches them.
	 */
	private volatile long audioBytesWritten;
	private boolean videosinkSet;
	private boolean useJavaSound;
	private volatile long audioFramePosition;
	private volatile long audioTimeSync;
	/**
	 * Boxed Long, unlike the primitive fields, so this field can hold null as well as a number.
	 */
	private Long audioStart;
	private int bufferSize;
	private int fakeBufFilled;
	/**
	 * Boxed Long, so it can be null; unboxing it while null throws NullPointerException.
	 */
	private Long lastFakeBufferUpdate;
	private float frameRate;
	private boolean enabled;
	private boolean active;
	private AudioFormat audioFormat;

	private ByteBuffer nativePointer;

	/**
	 * Returns the native context that holds a reference to this renderer.
	 */
	private native ByteBuffer init();

	private native void release(ByteBuffer pointer);

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public JAudioRenderer()
	{
		this(true);
	}

	public JAudioRenderer(boolean enabled)
	{
		mceta = new MediaControlEventTransferAgent();
		this.enabled = enabled;
		nativePointer = init();
	}

	public void setAudioFormat(int sampleRate, int sampleSizeInBits, int infoNumChannels)
	{
		// PCM as in a WAVEFORMATEX: 8 bit samples are unsigned, wider ones signed little endian
		audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, infoNumChannels, sampleSizeInBits > 8, false);
		frameRate = audioFormat.getFrameRate();
	}

	/**
	 * Opens a line for the audio format on the chosen mixer, or the default one. Without a line
	 * the fake buffer, of half a second, is used.
	 * 
	 * @return <code>false</code> if no audio format is set
	 */
	public boolean open()
	{
		if(audioFormat == null)
			return false;
		close();
		bufferSize = (int) (frameRate / 2) * audioFormat.getFrameSize();
		fakeBufFilled = 0;
		audioBytesWritten = 0;
		if(enabled)
		{
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
			try
			{
				if(audioDeviceInfo != null)
					sdl = (SourceDataLine) AudioSystem.getMixer(audioDeviceInfo).getLine(info);
				else
					sdl = (SourceDataLine) AudioSystem.getLine(info);
				sdl.open(audioFormat, bufferSize);
				bufferSize = sdl.getBufferSize();
			}
			catch(LineUnavailableException | IllegalArgumentException e)
			{
				System.err.println("No audio line, audio is not played: " + e);
				sdl = null;
			}
		}
		return true;
	}

	public void start()
	{
		updateFakeBuffer();
		active = true;
		if(sdl != null)
			sdl.start();
	}

	public void stop()
	{
		updateFakeBuffer();
		active = false;
		if(sdl != null)
			sdl.stop();
	}

	/**
	 * Drains the fake buffer by the frames played since the last update, while active.
	 */
	private void updateFakeBuffer()
	{
		long now = System.nanoTime();
		if(active && lastFakeBufferUpdate != null && audioFormat != null)
		{
			long frames = (long) ((now - lastFakeBufferUpdate) * frameRate / 1000000000L);
			int played = (int) Math.min(fakeBufFilled, frames * audioFormat.getFrameSize());
			fakeBufFilled -= played;
			if(fakeBufFilled > 0)
			{
				// the time of a part frame not played yet stays for the next update
				now = lastFakeBufferUpdate + (long) (frames * 1000000000L / frameRate);
			}
		}
		lastFakeBufferUpdate = now;
	}

	/**
	 * @return the number of bytes written
	 */
	public int audioWrite(byte[] data)
	{
		int written;
		if(sdl != null)
		{
			written = sdl.write(data, 0, data.length);
		}
		else
		{
			updateFakeBuffer();
			fakeBufFilled += data.length;
			written = data.length;
		}
		audioBytesWritten += written;
		return written;
	}

	/**
	 * @return the number of bytes written and not played yet
	 */
	public int audioDelay()
	{
		if(sdl != null)
			return (int) (audioBytesWritten - sdl.getLongFramePosition() * audioFormat.getFrameSize());
		updateFakeBuffer();
		return fakeBufFilled;
	}

	/**
	 * Drops what is written and not played yet.
	 */
	public void audioReset()
	{
		if(sdl != null)
		{
			sdl.flush();
			audioBytesWritten = sdl.getLongFramePosition() * audioFormat.getFrameSize();
		}
		fakeBufFilled = 0;
	}

	/**
	 * Plays what is written to its end.
	 */
	public boolean audioUnprepare()
	{
		if(sdl != null)
		{
			sdl.drain();
			return true;
		}
		while(active && audioDelay() > 0)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				return false;
			}
		}
		return true;
	}

	public void close()
	{
		active = false;
		if(sdl != null)
		{
			sdl.close();
			sdl = null;
		}
	}

	@Override
	protected void finalize()
	{
		close();
		release(nativePointer);
	}

	public Mixer.Info getAudioDeviceInfo()
	{
		return audioDeviceInfo;
	}

	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo)
	{
		this.audioDeviceInfo = audioDeviceInfo;
	}

	public ByteBuffer nativePointer()
	{
		return nativePointer;
	}
}
