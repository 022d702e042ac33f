package ips.media.jnm.impl.directshow;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import unnamed.MediaControlEventTransferAgent;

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

	private ByteBuffer init()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void release(ByteBuffer pointer)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean isEnabled()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setEnabled(boolean enabled)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public JAudioRenderer()
	{

		throw new Error("Unresolved compilation problems: \n" + //
				"\tThe import ips.media.event cannot be resolved\n" + //
				"\tMediaControlEventTransferAgent cannot be resolved to a type\n");
	}

	public void setAudioFormat(int sampleRate, int sampleSizeInBits, int infoNumChannels)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean open()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void start()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void stop()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void updateFakeBuffer()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public int audioWrite(byte[] data)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public int audioDelay()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void audioReset()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean audioUnprepare()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void close()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	protected void finalize()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Mixer.Info getAudioDeviceInfo()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public ByteBuffer nativePointer()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
}
