package ips.media.jnm.impl.directshow;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;
import ips.media.control.MediaControlListener;
import ips.media.event.MediaCloseEvent;
import ips.media.event.MediaControlEventTransferAgent;
import ips.media.event.MediaDurationAvailableEvent;
import ips.media.event.MediaEndEvent;
import ips.media.event.MediaOpenEvent;
import ips.media.event.MediaStartedEvent;
import ips.media.event.MediaStoppedEvent;
import ips.media.io.StreamSource;
import ips.media.video.VideoFormat;
import ips.media.video.VideoTrackListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.sound.sampled.Mixer;

/**
 * Player over a native DirectShow context referenced by nativePointer. The read methods delegate
 * to an AsyncReader. While open, a thread loops on waitForEvent().
 */
public class DSMediaDecodingPlayer implements MediaDecodingPlayer, Runnable, ComponentListener {

	/**
	 * Flag for enabling/disabling video
	 */
	public static final boolean VIDEO_ENABLED = false;

	/**
	 * Returns the native context that every other native method takes as its first argument.
	 */
	public native ByteBuffer init();
	
	public native int getApiLevel();

	/**
	 * Build DirectShow graph
	 * 
	 * @param nativePointer
	 * @param awtVideoComponent      AWT video canvas for embedding into screen
	 * @param videoComponentNativePointer HWND (as long) for embedding into native
	 * @throws NativeMediaSystemException 
	 */
	public native void buildGraph(ByteBuffer nativePointer, Component awtVideoComponent, long videoComponentNativePointer) throws NativeMediaSystemException;

	/**
	 * Open DirectShow media file
	 * 
	 * @param nativePointer
	 * @param mediaFilePath
	 * @throws NativeMediaSystemException 
	 */
	public native void open(ByteBuffer nativePointer, String mediaFilePath) throws NativeMediaSystemException;

	/**
	 * Set canvas size
	 * 
	 * @param nativePointer
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param scaleSizeLogical  if <code>true</code> uses logical pixels, otherwise physical pixels
	 */
	public native void setVideoCanvasSize(ByteBuffer nativePointer, int x, int y, int width, int height, boolean scaleSizeLogical);

	/**
	 * Start decoding
	 * 
	 * @param nativePointer
	 * @return <code>true</code> if successful
	 */
	public native boolean start(ByteBuffer nativePointer);

	/**
	 * Stop decoding
	 * 
	 * @param nativePointer
	 * @return <code>true</code> if successful
	 */
	public native boolean stop(ByteBuffer nativePointer);

	/**
	 * Close decoder
	 * 
	 * @param nativePointer
	 */
	public native void close(ByteBuffer nativePointer);

	/**
	 * Get duration in native format (native units = 100 ns)
	 * @param nativePointer
	 * @return the duration in native units
	 */
	public native long getDuration(ByteBuffer nativePointer);

	/**
	 * Get stream position (native format)
	 * @param nativePointer
	 * @return the streams position
	 */
	public native long getPosition(ByteBuffer nativePointer);

	/**
	 * Rewind media
	 * 
	 * @param nativePointer
	 * @return <code>true</code> if successful
	 */
	public native boolean rewind(ByteBuffer nativePointer);

	/**
	 * Release (native) ressources
	 * 
	 * @param nativePointer
	 */
	public native void release(ByteBuffer nativePointer);

	/**
	 * Begin async reader flush 
	 */
	public void beginFlush() {
		asyncReader.beginFlush();
	}

	/**
	 * End async reader flush 
	 */
	public void endFlush() {
		asyncReader.endFlush();
	}

	/**
	 * Get length of the media stream source
	 */
	public long length() throws IOException {
		return asyncReader.length();
	}
	@Override
	public boolean isMediaStreamSourceSupported() {
		return true;
	}
	/**
	 * Get media stream source set by {@link #setMediaStreamSource(StreamSource)} 
	 */
	public StreamSource getMediaStreamSource() {
		return asyncReader.getMediaStreamSource();
	}

	/**
	 * Set media stream source for decoding
	 */
	public void setMediaStreamSource(StreamSource mediaStreamSource) {
		asyncReader.setMediaStreamSource(mediaStreamSource);
		// A stream source and a native media file are exclusive. Setting one clears the other (see
		// setNativeMediaFile).
		nativeMediaFile = null;
	}

	/**
	 * Implementation of synchronous read over this class instance
	 * (used for native access)
	 * 
	 * @param pos  the seek position
	 * @param buf  the byte buffer
	 * @param len  the length of the buffer
	 * @return number of bytes read
	 * @throws IOException
	 */
	public int readSync(long pos, byte[] buf, int len) throws IOException {
		return asyncReader.readSync(pos, buf, len);
	}

	/**
	 * Schedule a asynchronous read operation (native direct)
	 * 
	 * @param nativeIMediaSample IMediaSample interface pointer
	 * @param position the seek position
	 * @param bb       buffer
	 * @param requestID request ID
	 */
	public void request(ByteBuffer nativeIMediaSample, long position, ByteBuffer bb, long requestID) {
		asyncReader.request(nativeIMediaSample, position, bb, requestID);
	}

	/**
	 * Wait for next request
	 * @param timeout timeout value [ms]
	 * @return the next {@link AsyncReadRequest} for filling data
	 */
	public AsyncReadRequest waitForNext(long timeout) {
		return asyncReader.waitForNext(timeout);
	}

	/**
	 * Synchronous read into a byte buffer
	 * 
	 * @param pos  the seek position
	 * @param buf  the byte buffer
	 * @param len  the length to read
	 */
	public int readSync(long pos, ByteBuffer buf, int len) throws IOException {
		return asyncReader.readSync(pos, buf, len);
	}

	/**
	 * controlListeners
	 */
	private Vector<MediaControlListener> ctrlListeners = new Vector<MediaControlListener>();

	/**
	 * video canvas listeners
	 */
	private Vector<VideoTrackListener> listeners = new Vector<VideoTrackListener>();

	/**
	 * Pointer to the native player context
	 */
	private ByteBuffer nativePointer;

	/**
	 * running state of native event thread
	 */
	private volatile boolean running;

	/**
	 * thread that waits for native events
	 */
	private Thread thread;

	/**
	 * stop requested for native context
	 */
	private volatile boolean stopReq;

	private PixelInterleavedSampleModel csm;

	/**
	 * frame data buffer
	 */
	private volatile DataBuffer dataBuf;

	private ComponentColorModel ccm;

	/**
	 * frame raster
	 */
	private volatile WritableRaster wr;

	/**
	 * frame image
	 */
	private volatile BufferedImage bi;

	/**
	 * video format information
	 */
	private VideoFormat videoFormat;

	private MediaControlEventTransferAgent mceta;

	private File nativeMediaFile;

	/**
	 * flag for using a Java Sound audio renderer
	 */
	private boolean useJavaSound = false;

	private AsyncReader asyncReader;

	private JAudioRenderer audioRenderer;

	/**
	 * Creates a new instance of DSMediaDecodingPlayer
	 */
	public DSMediaDecodingPlayer() {
		super();
		mceta = new MediaControlEventTransferAgent();
		nativePointer = init();
		System.out.println("Native API level: " + getApiLevel());
		asyncReader = new AsyncReader();
		String jVers = System.getProperty("java.version");
		System.out.println("java.version: " + jVers);
		// Java 8 updates are compared by number, e.g. "1.8.0_101" is after "1.8.0_77". Other
		// versions are compared as strings: true when jVers sorts after "1.8.0_77", e.g. "17".
		scaleSizeLogical = jVers.startsWith("1.8.0_") ? Integer.parseInt(jVers.substring(6).split("\\D")[0]) >= 77
				: "1.8.0_77".compareToIgnoreCase(jVers) <= 0;
	}
	
	/**
	 * Set video format
	 * 
	 * @param bits
	 * @param width
	 * @param height
	 * @param hasAlpha
	 * @return the frame data buffer, <code>null</code> if bit depth is not supported
	 */
	public byte[] setVideoFormat(int bits, long width, long height, boolean hasAlpha) {
		// Only 24 and 32 bits are accepted; any other depth returns null before any field changes.
		// bytes is bytes per pixel, e.g. 32 gives 4.
		int bytes = bits / 8;
		int[] bandOffsets;
		if (bits == 24) {
			// Pixel bytes lie in B, G, R order, so the red band reads offset 2 and blue reads
			// offset 0. With alpha, alpha is byte 3.
			bandOffsets = new int[] { 2, 1, 0 };
		} else if (bits == 32) {
			if (hasAlpha) {
				bandOffsets = new int[] { 2, 1, 0, 3 };
			} else {
				bandOffsets = new int[] { 2, 1, 0 };
			}
		} else {
			return null;
		}

		boolean linesBottomUp = false;
		// Follows the Windows bitmap header rule: positive height means rows are stored bottom-up,
		// negative means top-down. The absolute value is used as the height.
		if (height >= 0) {
			linesBottomUp = true;
		} else {
			height = -height;
		}

		Dimension videoSize = new Dimension((int) width, (int) height);
		this.videoFormat = new VideoFormat(bytes, bandOffsets, hasAlpha, linesBottomUp, (int) width, (int) height);

		// For example, 640 x 480 x 4 gives 1,228,800 bytes.
		int imgBufsize = (int) (width * height * bytes);
		data = new byte[imgBufsize];
		// For a zero size the sample model, raster and image keep their previous values.
		if (imgBufsize > 0) {
			csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, videoSize.width, videoSize.height, bytes,
					videoSize.width * bytes, bandOffsets);
			dataBuf = new DataBufferByte(data, videoSize.width * videoSize.height * bytes);

			ccm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), hasAlpha, false,
					Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);

			wr = Raster.createWritableRaster(csm, dataBuf, new Point(0, 0));
			bi = new BufferedImage(ccm, wr, false, null);
		}
		synchronized (listeners) {
			for (Iterator<VideoTrackListener> it = listeners.iterator(); it.hasNext();) {
				VideoTrackListener vtl = it.next();
				// Listeners get the format only when no AWT component is set.
				if( awtVideoComponent == null ) {
					vtl.setVideoFormat(this.videoFormat);
				}
			}
		}
		// This is the same array that backs the raster of bi, so bytes written into it appear in
		// the image.
		return data;
	}

	/**
	 * Returns a new raster with rows in reverse order, e.g. with h = 3 source row 2 becomes row 0.
	 * The source is not changed.
	 */
	private WritableRaster upsideDown(Raster r) {
		WritableRaster upR = r.createCompatibleWritableRaster();
		int w = r.getWidth();
		int h = r.getHeight();
		int bx = r.getMinX();
		int by = r.getMinY();
		byte lineData[] = null;
		for (int l = 0; l < h; l++) {
			lineData = (byte[]) r.getDataElements(bx, by + h - l - 1, w, 1, lineData);
			upR.setDataElements(bx, by + l, w, 1, lineData);
		}
		return upR;
	}

	/**
	 * new video frame data
	 */
	private volatile byte[] data;

	/**
	 * Render frame
	 * 
	 * @param data
	 */
	public void render(byte[] data) {
		if (data != null) {
			synchronized (listeners) {
				for (Iterator<VideoTrackListener> it = listeners.iterator(); it.hasNext();) {
					VideoTrackListener vtl = it.next();
					vtl.decodedVideoFrame(data);
				}
			}
		}

	}

	/**
	 * Adds a renderer for video frames.
	 * 
	 * @param vtl
	 */
	public void addVideoTrackListener(VideoTrackListener vtl) {
		synchronized (listeners) {
			// Null and already registered listeners are ignored.
			if (vtl != null) {
				if (!listeners.contains(vtl)) {
					listeners.addElement(vtl);
				}
			}
		}
	}

	/**
	 * Removes a renderer for video frames.
	 * 
	 * @param vtl
	 */
	public synchronized void removeVideoTrackListener(VideoTrackListener vtl) {
		if (vtl != null) {
			listeners.removeElement(vtl);
		}
	}

	/**
	 * Finalize method
	 */
	protected void finalize() {
		// Frees the native context when this object is finalized.
		release(nativePointer);
	}

	private native void setAudioRenderer(ByteBuffer nativePointer, ByteBuffer audioRendererNativePointer);

	/**
	 * Open device and file
	 * 
	 * @throws NativeMediaSystemException
	 */
	@Override
	public void open() throws NativeMediaSystemException {

		// open audio renderer from java side
		if (useJavaSound) {
			// Created once and reused until _close() clears it. silent and the audio device are
			// applied only when it is created.
			if (audioRenderer == null) {
				audioRenderer = new JAudioRenderer();
				audioRenderer.setEnabled(!silent);
				audioRenderer.setAudioDeviceInfo(audioDeviceInfo);
			}
			setAudioRenderer(nativePointer, audioRenderer.nativePointer());
		}

		// The graph is built when VIDEO_ENABLED is set, or when there is a video target (AWT
		// component or native handle).
		if (VIDEO_ENABLED) {
			buildGraph(nativePointer, awtVideoComponent, videoComponentNativePointer);
		} else if (awtVideoComponent != null || videoComponentNativePointer != 0) {
			buildGraph(nativePointer, awtVideoComponent, videoComponentNativePointer);
		}

		// A native handle takes precedence. An AWT component size is passed as physical pixels
		// (false).
		if( videoComponentNativePointer != 0 ) {
			// native video canvas size defaults to 800x400
			setVideoCanvasSize(nativePointer, 0, 0, 800, 400, scaleSizeLogical);
		} else if( awtVideoComponent != null ) {
			Dimension s = awtVideoComponent.getSize();
			setVideoCanvasSize(nativePointer, 0, 0, s.width, s.height, false);
		}
		
		// start the native event thread
		running = true;
		thread = new Thread(this);
		thread.start();

		String mediaFilePath = null;
		if( nativeMediaFile != null ) {
			mediaFilePath = nativeMediaFile.getAbsolutePath(); 
		} 
		try {
			// opens the stream source, if one is set instead of a file
			asyncReader.open();
			open(nativePointer, mediaFilePath);
		} catch(IOException ioe) {
			_close();
			throw new NativeMediaSystemException(ioe.getMessage());
		} catch(NativeMediaSystemException nme) {
			// Stops the event thread and closes the native context before rethrowing. open stays
			// false, so no open event fires.
			_close();
			throw nme;
		}
		open = true;
		mceta.fireEvent(new MediaOpenEvent(this));
		
		// native duration unit is 100ns = 10^-7 sec
		long durationNs = 100L * getDuration(nativePointer);
		// fire event with ns
		mceta.fireEvent(new MediaDurationAvailableEvent(this, durationNs));
	}

	/**
	 * Start decoding
	 */
	public void start() {
		// Ignored unless open. stop() has no such check.
		if (open) {
			if (start(nativePointer)) {
				mceta.fireEvent(new MediaStartedEvent(this));
			}
		}
	}

	/**
	 * Stop decoding
	 */
	public void stop() {
		if(stop(nativePointer)) {
			mceta.fireEvent(new MediaStoppedEvent(this));
		}
	}

	public void pause() {
		stop();
	}
	
	/**
	 * True if connected to an open device.
	 */
	private volatile boolean open = false;

	/**
	 * Internally close
	 */
	private void _close() {
		// running is cleared before the interrupt so that run() leaves its loop. join() blocks
		// until the current waitForEvent() call returns, also for an interrupted caller, which
		// keeps its interrupt. Closed from a callback, the event thread leaves the loop itself.
		running = false;
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			boolean interrupted = false;
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException ie) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		open = false;

		close(nativePointer);

		audioRenderer = null;
	}
	
	public void endOfStream() {
		mceta.fireEvent(new MediaEndEvent(this));
	}
	
	public void close() {

		// A no-op unless open, so MediaCloseEvent fires at most once per successful open.
		if (!open)
			return;

		_close();		
		mceta.fireEvent(new MediaCloseEvent(this));
	}

	/**
	 * Native event waiting
	 * 
	 * @param nativePointer
	 */
	public native void waitForEvent(ByteBuffer nativePointer);

	/**
	 * Non-stop run method.
	 */
	public void run() {
		while (running) {
			waitForEvent(nativePointer);
		}
	}

	/**
	 * Add a media control listener.
	 * 
	 * @param mediaControlListener the media control listener to be added
	 */
	@Override
	public void addMediaControlListener(MediaControlListener mediaControlListener) {
		mceta.addListener(mediaControlListener);
	}

	/**
	 * Remove a media control listener.
	 * 
	 * @param mediaControlListener the media control listener to be removed
	 */
	@Override
	public void removeMediaControlListener(MediaControlListener mediaControlListener) {
		mceta.removeListener(mediaControlListener);
	}

	public void rewind() {
		if(open) {
			rewind(nativePointer);
		}
	}

	public void stepForward() {
		
	}

	public void setNativeMediaFile(File mediaFile) {
		this.nativeMediaFile = mediaFile;
		this.asyncReader.setMediaStreamSource(null);
	}

	@Override
	public boolean isNativeVideoComponentRenderingSupported() {
		return true;
	}

	private Component awtVideoComponent = null;

	private long videoComponentNativePointer = 0;

	/**
	 * flag for using logical or physical pixels for native pixel conversion
	 * this flag is set depending on Java version used (logical for java >= 1.8.0_77) 
	 */
	private boolean scaleSizeLogical;

	@Override
	public void setAWTVideoComponent(Component videoCanvas) throws NativeMediaSystemException {
		// Only displayable components can be judged lightweight here. Non-displayable ones are
		// accepted.
		if (videoCanvas.isDisplayable() && videoCanvas.isLightweight()) {
			throw new NativeMediaSystemException("Lightweight (Swing) components not supported! Please use AWT Canvas.");
		}
		// An AWT component and a native handle are exclusive. Choosing AWT also switches to
		// physical pixels.
		this.videoComponentNativePointer = 0;
		scaleSizeLogical = false;
		this.awtVideoComponent = videoCanvas;
		this.awtVideoComponent.addComponentListener(this);
	}

	@Override
	public void setVideoComponentNativePointer(long videoCompNativePointer) throws NativeMediaSystemException {
		if (this.awtVideoComponent != null) {
			this.awtVideoComponent.removeComponentListener(this);
		}
		this.awtVideoComponent = null;
		System.out.println("HWND java :" + videoCompNativePointer);
		this.videoComponentNativePointer = videoCompNativePointer;
	}
	
	@Override
	public boolean isJavaSoundSupported() {
		return true;
	}

	@Override
	public void setUseJavaSound(boolean useJavaSound) {
		this.useJavaSound  = useJavaSound;
	}

	private boolean silent;

	private Mixer.Info audioDeviceInfo;

	@Override
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	@Override
	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo) {
		this.audioDeviceInfo = audioDeviceInfo;
	}
	@Override
	public void componentHidden(ComponentEvent e) {
		
	}
	@Override
	public void componentMoved(ComponentEvent e) {
		
	}
	public void componentResized(ComponentEvent e) {
		// Ignored until open, since the native canvas exists only after open().
		if( open ) {
			Dimension s = awtVideoComponent.getSize();
			setVideoCanvasSize(nativePointer, 0, 0, s.width, s.height, scaleSizeLogical);
		}
	}
	@Override
	public void componentShown(ComponentEvent e) {
		
	}
	public long getPositionNs() {
		// position is natively in 100ns units
		return getPosition(nativePointer) * 100L;
	}
	@Override
	public void setNativeVideoCanvasSize(double width, double height) {
		if( open ) {
			setVideoCanvasSize(nativePointer, 0, 0, (int) width, (int) height, scaleSizeLogical);
		}
	}
	public boolean isOpen() {
		return open;
	}
	public boolean isRunning() {
		return running;
	}
}
