/*
 * Drives a native media graph through NativeMethods, using the handle that init() returns, and
 * turns its results into media events and video frames. The constructor starts a daemon event
 * thread that idles until start() sets running. It then pumps waitForEvent until stop() sets
 * stopReq or running clears, and releases the graph itself only when no stop was requested. Stream
 * reads, requests and flushes are delegated to AsyncReader. Video arrives as setVideoFormat
 * followed by render calls, which pass frames to VideoTrackListeners, while AWT component events
 * resize the native canvas. Callers set the source first (setNativeMediaFile or
 * setMediaStreamSource), then call open(), then start().
 */
package ips.media.jnm.impl.directshow;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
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
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.Mixer;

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
import unnamed.NativeMediaResult;
import unnamed.NativeWindowHandle;
import unnamed.NativeWindowHandleLong;
import unnamed.NativeWindowHandlePointer;

public class DSMediaDecodingPlayer
  implements Runnable, ComponentListener, HierarchyListener
{
	/**
	 * Both flags are compile-time false, so start/stop fire no started/stopped events and the
	 * window-handle setter never builds the graph.
	 */
	static public final boolean VIDEO_ENABLED = false;
	/**
	 * Also gates AsyncReader's trace output.
	 */
	static public final boolean DEBUG = false;

	private ConcurrentLinkedQueue<AsyncReadRequest> bufferFillRequests;
	private volatile AsyncReadRequest currentRequest;
	
	/**
	 * Set by open() once the native open succeeds; read by isOpen().
	 */
	private volatile boolean open;
	private Thread thread;
	/**
	 * Follows native start/stop results; the event thread waits for it and clears it when its pump
	 * loop ends.
	 */
	private volatile boolean running;
	/**
	 * Handle from init() passed to every native call; the constructor asserts it is non-null.
	 */
	private ByteBuffer nativePointer;
	private File mediaFile;
	private VideoFormat videoFormat;
	private MediaControlEventTransferAgent mceta;
	
	private File nativeMediaFile;
	private AsyncReader asyncReader;

	private JAudioRenderer audioRenderer;
	private volatile byte[] data;
	private Vector<MediaControlListener> ctrlListeners;
	private Vector<VideoTrackListener> listeners;
	/**
	 * Set by stop(), cleared by start() and by the event thread; tells the event loop that a stop
	 * was requested, so it must not release the graph.
	 */
	private volatile boolean stopReq;

	private PixelInterleavedSampleModel csm;
	private volatile DataBuffer dataBuf;
	private ComponentColorModel ccm;
	/**
	 * Raster handed to listeners; it wraps dataBuf directly unless the source is bottom-up, in
	 * which case it is a flipped copy with its own buffer.
	 */
	private volatile WritableRaster wr;
	private volatile BufferedImage bi;
	private boolean useJavaSound;
	private Component awtVideoComponent;
	private NativeWindowHandle videoComponentNativePointer;
	private boolean scaleSizeLogical = true;
	private boolean silent;
	/**
	 * True only after buildGraph in _setVideoComponentNativeWindowHandle and cleared on release;
	 * gates native position and canvas-size calls.
	 */
	private boolean builtGraph;

	public ByteBuffer init()
	{
		// Passes this player to the native side and returns the handle that all other native calls
		// take.
		return NativeMethods.msdshow_init(this);
	}

	public int getApiLevel()
	{
		return NativeMethods.msdshow_getApiLevel();
	}

	public void buildGraph(ByteBuffer nativePointer, final boolean isUseJavaSound)
		throws NativeMediaSystemException
	{
		NativeMethods.msdshow_buildGraph(nativePointer, isUseJavaSound);
	}

	private void setNativeVideoWindowHandleLong(ByteBuffer nativePointer, long videoWindowHandleLong)
	{
		NativeMethods.msdshow_setNativeVideoWindowHandleLong(nativePointer, videoWindowHandleLong);
	}

	private void setNativeVideoWindowHandlePointer(ByteBuffer nativePointer, ByteBuffer videoWindowHandlePointer)
	{
		NativeMethods.msdshow_setNativeVideoWindowHandlePointer(nativePointer, videoWindowHandlePointer);
	}

	private void setAWTVideoComponent(ByteBuffer nativePointer, Component component)
	{
		NativeMethods.msdshow_setAWTVideoComponent(nativePointer, component);
	}

	public NativeMediaResult open(ByteBuffer nativePointer, String mediaFileName)
		throws NativeMediaSystemException
	{
		// The native status is wrapped by NativeResult.create into the result the caller checks
		// with isError().
		return NativeResult.create(NativeMethods.msdshow_open(nativePointer, mediaFileName));
	}

	public void setVideoCanvasSize(ByteBuffer nativePointer, int x, int y, int width, int height, boolean logical)
	{
		NativeMethods.msdshow_setVideoCanvasSize(nativePointer, x, y, width, height, logical);
	}

	public boolean start(ByteBuffer nativePointer)
	{
		stopReq = false;	//	a new start clears an earlier stop request
		// Native status 0 means success, as in stop and rewind.
		return NativeMethods.msdshow_start(nativePointer) == 0;
	}

	public boolean stop(ByteBuffer nativePointer)
	{
		// A requested stop keeps the graph for a restart, and close releases it itself, so the
		// event loop leaves it alone.
		stopReq = true;
		return NativeMethods.msdshow_stop(nativePointer) == 0;
	}
	
	public void releaseGraph(ByteBuffer nativePointer)
	{
		if(DEBUG)
		{
			System.out.println("releaseGraph: nativePointer = " + nativePointer);
		}
		NativeMethods.msdshow_releaseGraph(nativePointer);
	}

	public void close(ByteBuffer nativePointer)
	{
		NativeMethods.msdshow_close(nativePointer);
	}

	public long getDuration(ByteBuffer nativePointer)
	{
	    return NativeMethods.msdshow_getDuration(nativePointer);
	}

	public long getPosition(ByteBuffer nativePointer)
	{
		return NativeMethods.msdshow_getPosition(nativePointer);
	}
	
	public boolean rewind(ByteBuffer nativePointer)
	{
		return NativeMethods.msdshow_rewind(nativePointer) == 0;
	}

	public void release(ByteBuffer nativePointer)
	{
		NativeMethods.msdshow_release(nativePointer);
	}

	public void beginFlush()
	{
		asyncReader.beginFlush();
	}

	public void endFlush()
	{
		asyncReader.endFlush();
	}

	public long length() throws IOException
	{
		return asyncReader.length();
	}

	public boolean isMediaStreamSourceSupported()
	{
		return true;
	}

	public StreamSource getMediaStreamSource()
	{
		return asyncReader.getMediaStreamSource();
	}
	
	public void setMediaStreamSource(StreamSource mediaStreamSource)
	{
		asyncReader.setMediaStreamSource(mediaStreamSource);
	}
	
	public int readSync(long position, byte[] bytes, int length) throws IOException
	{
		return asyncReader.readSync(position, bytes, length);
	}
	
	public void request(ByteBuffer pIMediaSample, long position, ByteBuffer buf, long dwUser)
	{
		asyncReader.request(pIMediaSample, position, buf, dwUser);
	}
	
	public AsyncReadRequest waitForNext(long timeout)
	{
		return asyncReader.waitForNext(timeout);
	}
	
	public int readSync(long position, ByteBuffer buffer, int length) throws IOException
	{
		return asyncReader.readSync(position, buffer, length);
	}

    public DSMediaDecodingPlayer()
	{
        nativePointer = init();
        // Checked only when assertions are enabled.
        assert nativePointer != null;

		asyncReader = new AsyncReader();
		audioRenderer = new JAudioRenderer(true);
		// The renderer is opened once here; the event thread only starts and stops it per playback
		// run.
		audioRenderer.open();
        ctrlListeners = new Vector<>();
		listeners = new Vector<>();
		mceta = new MediaControlEventTransferAgent();
		// the event loop; it runs for the player's life and does not keep the JVM alive
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

    /**
     * Sets the video format and prepares the frame buffer the video is decoded into.
     * @param frameWidth
     * @param frameHeight
     * @param compressType
     * @param flipV
     * @return the frame buffer, <code>null</code> if the codec type is not supported
     */
    public byte[] setVideoFormat(int frameWidth, long frameHeight, long compressType, boolean flipV)
    {
        // Height and codec type are narrowed with int casts, so values outside int range wrap.
        this.videoFormat = VideoFormat.create(frameWidth, (int) frameHeight, (int) compressType);
        VideoTrackListener listener;

        // For an unsupported codec nothing is built, null is returned and any earlier raster stays
        // in place.
        if(VideoFormat.isVideoCodecTypeSupported((int) compressType))
        {
	        System.out.println("videoFormat: " + videoFormat);
	        synchronized (listeners)
	        {
		        Iterator<VideoTrackListener> listenerIterator = listeners.iterator();
		        
		        while(listenerIterator.hasNext())
		        {
		        	if((listener = listenerIterator.next()) != null)
		        		listener.setVideoFormat(videoFormat);
		        }
	        }

			// Three 8-bit samples per pixel at byte offsets 0, 1 and 2, read as sRGB bands by the
			// color model below.
			int[] nBits = {8, 8, 8};
			int[] bOffs = {0, 1, 2};
			
			// One byte per band, e.g. 640 x 480 x 3 = 921600 bytes.
			int bufLength = frameWidth * (int) frameHeight * nBits.length;
			data = new byte[bufLength];
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);

			// Pixel stride 3 and scanline stride width * 3, e.g. 1920 bytes per row at width 640.
			csm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, frameWidth, (int) frameHeight, nBits.length, frameWidth * nBits.length, bOffs);

			/*
			 * after:
			 * 
			 * 1.	dataBuf

			 * 2.	ccm, csm

			 * 3.	wr, bi 
			 * 
			 * anything used by render() is always in a valid
			 * state
			 */

			dataBuf = new DataBufferByte(data, bufLength);
			// No alpha and opaque, so the premultiplied flag has no effect.
			ccm = new ComponentColorModel(cs, nBits, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			if(flipV)
			{
				// The flipped copy is built once here; later frames are re-flipped by render().
				WritableRaster r = Raster.createWritableRaster(csm, dataBuf, new Point(0, 0));
				wr = upsideDown(r);
			}
			else
				wr = Raster.createWritableRaster(csm, dataBuf, new Point(0, 0));
			// The image shares wr, so refreshing wr updates what listeners draw.
			bi = new BufferedImage(ccm, wr, false, null);
	
			return data;
        }
        return null;
    }
    
	private WritableRaster upsideDown(Raster r)
	{
		int w = r.getWidth();
		int h = r.getHeight();
	
		// One row of samples for all bands, e.g. 640 x 3 = 1920 ints.
		int[] row = new int[w * r.getNumBands()];
		WritableRaster wr = r.createCompatibleWritableRaster();

		// copy the rows in reverse order
		for(int y = 0; y < h; y++)
		{
			r.getPixels(0, y, w, 1, row);
			// Source row y lands at h-1-y, e.g. with h = 480 row 0 goes to 479 and row 479 to 0.
			wr.setPixels(0, h - 1 - y, w, 1, row);
		}
		return wr;
	}
    
	/**
	 * A null frame is ignored. Listeners get the raster and image built in setVideoFormat; for a
	 * bottom-up source the raster is first refreshed with the frame turned upright.
	 */
	public void render(byte data[])
	{
		if(data != null)
		{
			// Only the field changes; dataBuf, and so the raster, keep the array allocated in
			// setVideoFormat.
			if(this.data != data)
				this.data = data;
			// wr has its own buffer only in the bottom-up case, so this test selects it and copies
			// the whole frame upside down from dataBuf into wr on every call.
			if(wr.getDataBuffer() != dataBuf)
				wr.setRect(upsideDown(Raster.createWritableRaster(csm, dataBuf, null)));
			// Vector's own methods lock the same object, so adds and removes wait until this loop
			// finishes.
			synchronized (listeners)
			{
				Iterator<VideoTrackListener> iterator = listeners.iterator();
				VideoTrackListener l;
				
				while(iterator.hasNext())
				{
					if((l = iterator.next()) != null)
					{
						l.renderImage(wr, bi);
					}
				}
			}
		}
	}

	public void addVideoTrackListener(VideoTrackListener l) 
	{
		// A listener already present is not added again; a new one gets the current format at once
		// if one is known.
		if(!listeners.contains(l) && listeners.add(l))
		{
			if(videoFormat != null)
				l.setVideoFormat(videoFormat); 
		}
	}	

	public synchronized void removeVideoTrackListener(VideoTrackListener l)
	{ 
		
		listeners.remove(l);	
	}
	
	@Override
	protected void finalize()
	{
		// Frees the native handle from init() when the player is collected.
		release(nativePointer);
	}

	private void setAudioRenderer(ByteBuffer nativePointer, ByteBuffer audioRendererNativePointer)
	{
		NativeMethods.msdshow_setAudioRenderer(nativePointer, audioRendererNativePointer);		
	}

	public NativeMediaResult open() throws NativeMediaSystemException
	{
		assert nativePointer != null;
		// Without a native file the data comes from the stream source, so it is opened here and
		// AsyncReader's thread is started.
		if(nativeMediaFile == null)
			try
			{
				asyncReader.open();
			}
			catch(IOException e)
			{
				throw new NativeMediaSystemException(e);
			}
		// The Java Sound renderer must be handed to the graph before the native open.
		if(useJavaSound)
			setAudioRenderer(nativePointer, audioRenderer.nativePointer());
		NativeMediaResult openResult = open(nativePointer, GuiUtil.getPath(nativeMediaFile));
		assert openResult != null;
		// The open event is fired before the duration event, and only on success; on error the
		// result is just returned.
		if(!openResult.isError())
		{
			open = true;
		    mceta.fireEvent(new MediaOpenEvent(this));
		    mceta.fireEvent(new MediaDurationAvailableEvent(this, getDuration(nativePointer)));
		}
		return openResult;
	}

	public void start()
	{
		// With VIDEO_ENABLED false neither the event nor the notify happens; the event thread
		// still sees running within 500 ms through its timed wait.
		if((running = start(nativePointer)) && VIDEO_ENABLED)
		{
		    mceta.fireEvent(new MediaStartedEvent(this));
			synchronized(this)
			{
				notify();
			}
		}
	}

	public void stop()
	{
		// running drops to false only when the native stop returns 0; a failed stop leaves it
		// true.
		if((running = !stop(nativePointer)) && VIDEO_ENABLED)
		{
		    mceta.fireEvent(new MediaStoppedEvent(this));
		}
	}

	private void _close()
	{
		running = !stop(nativePointer);	//	make it synchronous
		// Stopping first, then releasing, and clearing builtGraph makes the next window handle
		// rebuild the graph.
		releaseGraph(nativePointer);
		builtGraph = false;
	}
	
	public void close()
	{
	    // The close event is fired before the graph is stopped; open is not cleared.
	    mceta.fireEvent(new MediaCloseEvent(this));

		_close();
	}
	
	public void waitForEvent(ByteBuffer nativePointer)
	{
		NativeMethods.msdshow_waitForEvent(nativePointer);
	}
	
	/**
	 * Loops for the player's life; an exception in one run is printed and the loop waits for the
	 * next start.
	 */
	public void run()
	{
		assert nativePointer != null;
		while(true)
		{
			try
			{
				synchronized(this)
				{
					// A timed wait, so no notify is needed to see running set.
					while(!running)
						wait(500);
				}

				audioRenderer.start();

				if(nativePointer == null)
					throw new IllegalStateException();

				// Each waitForEvent blocks in native code; the pump ends when stop() sets stopReq,
				// running clears, or a call throws.
				while(!stopReq && running)
				{
				    try
					{
						waitForEvent(nativePointer);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						break;
					}
				}

				// Without a stop request, playback ended on its own or failed, so the graph is
				// released here; after stop() it is kept for a restart.
				if(!stopReq)
				{
					releaseGraph(nativePointer);
					builtGraph = false;
				}
				// Resets state so the next start begins a fresh run.
				stopReq = false;
				audioRenderer.stop();
				running = false;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}		
	}

    public void pause()
	{
    	// Same as stop(); the graph is kept, so start() resumes.
    	stop();
	}
    
    public void endOfStream()
    {
        // Only fires the end event; the running state is left to the event loop.
        mceta.fireEvent(new MediaEndEvent(this));
    }

	public void addMediaControlListener(MediaControlListener l)
	{
        mceta.addListener(l);
	}	

	public void removeMediaControlListener(MediaControlListener l)
	{ 
        mceta.removeListener(l);	
	}
	
	public void rewind()
	{
		rewind(nativePointer);
	}

	public void setNativeMediaFile(File nativeMediaFile)
	{
		this.nativeMediaFile = nativeMediaFile;
		// the native graph reads the file itself, so no stream source is used
		asyncReader.setMediaStreamSource(null);
	}
	
	public void stepForward()
    {
        throw new UnsupportedOperationException();
    }
	
	public boolean isNativeVideoComponentRenderingSupported()
	{
		boolean implemented;
		
		// Above API level 1 support is assumed; otherwise the stub bridge is asked by method name.
		// The result is false whenever VIDEO_ENABLED is false.
		if(getApiLevel() > 1)
			implemented = true;
		else
			implemented = JNIStubBridge.isImplemented("setAWTVideoComponent");
		return VIDEO_ENABLED && implemented;
	}
	
	private void trySetAwtVideoComponent()
	{
		// The component is kept so hierarchyChanged can send it again once it is displayable.
		if(awtVideoComponent != null)
			setAWTVideoComponent(nativePointer, awtVideoComponent);
	}

	public void setAWTVideoComponent(Component videoComponent) throws NativeMediaSystemException
    {
		if(videoComponent == null)
		{
			throw new IllegalArgumentException("videoComponent may not be null");
		}
		// Removing first keeps a repeated call with the same component from registering this
		// player twice; both listeners are added again at the end.
		videoComponent.removeComponentListener(this);
		videoComponent.removeHierarchyListener(this);
		// Either the component itself is handed to native code, or the handle of its containing
		// window.
		if(!AwtUtil.getUseContainingWindowHandle())
		{
			this.awtVideoComponent = videoComponent;
			trySetAwtVideoComponent();
		}
		else
		{
			setNativeVideoWindowHandleLong(nativePointer, AwtUtil.getNativeContainingWindowHandle(videoComponent));
		}
		try
		{
			setVideoComponentNativeWindowHandle(AwtUtil.getNativeWindow(videoComponent));
		}
		catch (IllegalStateException ise)
		{
			// The failure to get the window handle is surfaced as a checked native-media
			// exception.
			throw new NativeMediaSystemException(ise);
	
		}
		videoComponent.addComponentListener(this);
		videoComponent.addHierarchyListener(this);
    }

	public boolean isJavaSoundSupported()
	{
		return true;
	}
	
	public void setUseJavaSound(boolean isUseJavaSound)
	{
		this.useJavaSound = isUseJavaSound;
	}
	
	public void setSilent(boolean isSilent)
	{
		this.silent = isSilent;
		audioRenderer.setEnabled(!isSilent);
	}
	
	public void setAudioDeviceInfo(Mixer.Info audioDeviceInfo)
	{
		audioRenderer.setAudioDeviceInfo(audioDeviceInfo);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentHidden(ComponentEvent e)
	{
		if(DEBUG)
			System.out.println("componentHidden:  isNativeVideoComponentRenderingSupported=" + isNativeVideoComponentRenderingSupported());
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentMoved(ComponentEvent e)
	{
		if(DEBUG)
			System.out.println("componentMoved");
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		if(DEBUG)
			System.out.println("java: componentResized");

		if(e.getID() == ComponentEvent.COMPONENT_RESIZED)
		{
			// The size is ignored until the graph is built and both sides are positive.
			Dimension d = ((Component)e.getSource()).getSize();
	        setNativeVideoCanvasSize(d.getWidth(), d.getHeight());
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	@Override
	public void componentShown(ComponentEvent e)
	{
		if(DEBUG)
			System.out.println("componentShown:  isNativeVideoComponentRenderingSupported="+isNativeVideoComponentRenderingSupported());
	}


	public long getPositionNs()
	{
		long positionNs = 0;
		
		// Returns 0 until the graph is built.
		if(builtGraph)
	    	positionNs = getPosition(nativePointer);
	    return positionNs;
	}

	public void setNativeVideoCanvasSize(double width, double height)
	{
		// The casts truncate, e.g. 640.7 becomes 640.
		if(width > 0 && height > 0 && builtGraph)
			setVideoCanvasSize(nativePointer, 0, 0, (int)width, (int)height, scaleSizeLogical);
	}

	public boolean isOpen()
	{
		return open;
	}

	public boolean isRunning()
	{
		return running;
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e)
	{
		// Re-sends the component once it is displayable again after a hierarchy change.
		if(awtVideoComponent != null && awtVideoComponent.isDisplayable())
			trySetAwtVideoComponent();
	}
	
	public void setVideoComponentNativeWindowHandle(NativeWindowHandle window) throws NativeMediaSystemException
	{
		// In containing-window mode the handle was already set in setAWTVideoComponent, so nothing
		// is done here.
		if(!AwtUtil.getUseContainingWindowHandle())
			_setVideoComponentNativeWindowHandle(window);
	}

	void _setVideoComponentNativeWindowHandle(NativeWindowHandle window) throws NativeMediaSystemException
	{
		// The handle is compared by reference, so only a distinct handle object is processed.
		if(window != videoComponentNativePointer)
		{
			videoComponentNativePointer = window;
			if(VIDEO_ENABLED && videoComponentNativePointer != null)
			{
				// An existing graph is stopped and released before it is rebuilt for the new
				// window.
				if(builtGraph)
					_close();
				buildGraph(nativePointer, useJavaSound);
				builtGraph = true;
			}

			// The handle's type picks the native setter; null or any other type sets nothing.
			if(videoComponentNativePointer instanceof NativeWindowHandleLong)
				setNativeVideoWindowHandleLong(nativePointer, ((NativeWindowHandleLong)videoComponentNativePointer).longValue());
			else if(videoComponentNativePointer instanceof NativeWindowHandlePointer)
				setNativeVideoWindowHandlePointer(nativePointer, ((NativeWindowHandlePointer)videoComponentNativePointer).pointerValue());
		}
	}

	public boolean requiresDisplayableToRun()
	{
		// Only containing-window mode needs the component to be displayable before running.
		return AwtUtil.getUseContainingWindowHandle();
	}
}
