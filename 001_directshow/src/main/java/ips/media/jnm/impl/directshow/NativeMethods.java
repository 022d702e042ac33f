package ips.media.jnm.impl.directshow;

import java.awt.Component;
import java.nio.ByteBuffer;

/**
 * Native calls of the player into the DirectShow library, which this class loads. Times are in ns,
 * results are HRESULTs: zero on success, negative on failure.
 */
public class NativeMethods
{
	static final String NATIVE_LIB_NAME = "JavaNativeMediaDirectShow";

	static
	{
		System.loadLibrary(NATIVE_LIB_NAME);
	}

	/**
	 * Returns the native context; the native side calls the player back.
	 */
	public static native ByteBuffer msdshow_init(Object player);

	public static native int msdshow_getApiLevel();

	public static native void msdshow_buildGraph(ByteBuffer nativePointer, boolean isUseJavaSound);

	public static native void msdshow_setNativeVideoWindowHandleLong(ByteBuffer nativePointer, long videoWindowHandleLong);

	public static native void msdshow_setNativeVideoWindowHandlePointer(ByteBuffer nativePointer, ByteBuffer videoWindowHandlePointer);

	public static native void msdshow_setAWTVideoComponent(ByteBuffer nativePointer, Component component);

	/**
	 * Opens the media file, or the player's stream source for a <code>null</code> name.
	 */
	public static native int msdshow_open(ByteBuffer nativePointer, String mediaFileName);

	public static native void msdshow_setVideoCanvasSize(ByteBuffer nativePointer, int x, int y, int width, int height, boolean logical);

	public static native int msdshow_start(ByteBuffer nativePointer);

	public static native int msdshow_stop(ByteBuffer nativePointer);

	public static native void msdshow_releaseGraph(ByteBuffer nativePointer);

	public static native void msdshow_close(ByteBuffer nativePointer);

	public static native long msdshow_getDuration(ByteBuffer nativePointer);

	public static native long msdshow_getPosition(ByteBuffer nativePointer);

	public static native int msdshow_rewind(ByteBuffer nativePointer);

	public static native void msdshow_release(ByteBuffer nativePointer);

	public static native void msdshow_setAudioRenderer(ByteBuffer nativePointer, ByteBuffer audioRendererNativePointer);

	public static native void msdshow_waitForEvent(ByteBuffer nativePointer);
}
