package ips.media.jnm.impl.directshow;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import ips.media.io.StreamSource;

/**
 * Serves reads from the stream source on its own thread. Callers queue requests, and the thread
 * fills each buffer in the order the requests were queued.
 */
public class AsyncReader implements Runnable
{
	private ConcurrentLinkedQueue<AsyncReadRequest> bufferFillRequests;
	private volatile AsyncReadRequest currentRequest;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean flushing, flushed;

	private StreamSource mediaStreamSource;

	public AsyncReader()
	{
		running = false;
		bufferFillRequests = new ConcurrentLinkedQueue<>();		
	}
	
	public long length() throws IOException
	{
		return mediaStreamSource.length();
	}
	
	/**
	 * Opens the source on every call, but starts the reader thread only while running is false:
	 * once, and again after a null source ended it.
	 */
	public void open() throws IOException
	{
		mediaStreamSource.open();
		
		if(!running)
		{
			running = true;

			thread = new Thread(this, AsyncReader.class.getName());
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	public void request(ByteBuffer pIMediaSample, long position, ByteBuffer buf, long dwUser)
	{
		AsyncReadRequest request = new AsyncReadRequest();
		request.pIMediaSample = pIMediaSample;
		request.position = position;
		request.buf = buf;
		request.dwUser = dwUser;

		// Adding and notifying under the queue lock keeps the wake-up from falling between the
		// reader's empty check and its wait.
		synchronized(bufferFillRequests)
		{
			bufferFillRequests.add(request);
			bufferFillRequests.notify();
		}
	}

	/**
	 * Returns only after the reader thread has cleared the queue and set flushed. Requests queued
	 * before the call are dropped.
	 */
	public void beginFlush()
	{
		flushed = false;
		flushing = true;
		synchronized(bufferFillRequests)
		{
			bufferFillRequests.notify();
		}
		
		while(!flushed);
	}

	/**
	 * Clears both flags and wakes the reader, which is parked after a flush, so it takes requests
	 * again.
	 */
	public void endFlush()
	{
		synchronized(bufferFillRequests)
		{
			flushing = false;
			flushed = false;
			bufferFillRequests.notify();
		}
	}

	/**
	 * Returns the head request at once if one is queued. Otherwise waits up to timeout ms and
	 * polls again. Returns null on timeout, on interrupt, on a wake-up with nothing queued, or
	 * once stopped with an empty queue.
	 */
	public AsyncReadRequest waitForNext(long timeout)
	{
		AsyncReadRequest request = null;

		synchronized(bufferFillRequests)
		{
			if(running || bufferFillRequests.isEmpty() == false)
			{
				request = bufferFillRequests.poll();
				if(request != null)
					return request;
			    try
			    {
					bufferFillRequests.wait(timeout);
					request = bufferFillRequests.poll();
					return request;
				}
				catch(InterruptedException ie){ return null; }
			}
			else
				return null;
		}
	}

	public int readSync(long position, ByteBuffer buffer, int length) throws IOException
	{
		return mediaStreamSource.read(position, buffer, length);
	}

	public int readSync(long position, byte[] bytes, int length) throws IOException
	{
		return mediaStreamSource.read(position, bytes, length);
	}

	public int readForced(long position, byte[] bytes, int offset, int length) throws IOException
	{
		return mediaStreamSource.readForced(position, bytes, offset, length);
	}

	public void run()
	{
		try
		{
		    AsyncReadRequest request;

			if(bufferFillRequests == null)
			{
				bufferFillRequests = new ConcurrentLinkedQueue<>();
			}

			while(true)
			{
				synchronized(bufferFillRequests)
				{
					// During a flush the queue is emptied and the thread parks until endFlush
					// notifies it.
					if(flushing)
					{
						bufferFillRequests.clear();
						flushed = true;
					    try
					    {
							bufferFillRequests.wait();
						}
						catch(InterruptedException ie){}
					}
				    if(running == false)
				    	break;
					else if(bufferFillRequests.isEmpty() == false)
					{
					}
				    else
				    	try
				    	{
				    		bufferFillRequests.wait();
				    	}
				    	catch(InterruptedException ie){}
				}
							
				// A request is taken only when no flush is in progress. A miss within 1000 ms just
				// loops back to the locked check. A request a flush began on while waiting is dropped.
				if(!flushing && (request = waitForNext(1000)) != null && !flushing)
				{
					currentRequest = request;
					int count = 0;

					try
					{
						if(DSMediaDecodingPlayer.DEBUG)
							System.out.println("AsyncReader:  got buffer fill request = " + currentRequest);

						// A negative result from the source is stored as a count of zero.
						if((count = readSync(currentRequest.position, currentRequest.buf, currentRequest.buf.capacity())) < 0)
							count = 0;
						currentRequest.buf.position(currentRequest.buf.limit());
						/*
						 * length not capacity is the limit for a successful read
						 */
						currentRequest.buf.limit(count);
					}
					catch(Throwable t)
					{
						System.out.println(currentRequest);
						StringBuilder stackTrace = new StringBuilder();
						String eol = "\n";
						
						for (final StackTraceElement ste: t.getStackTrace())
						{
						    stackTrace.append(ste.toString()).append(eol);
						}
						System.out.println(stackTrace.toString());
					}
					if(DSMediaDecodingPlayer.DEBUG)
						System.out.println("filled " + currentRequest.buf + ", count=" + count + ", requested=" + currentRequest.buf.capacity());
					currentRequest = null;
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// On exit any pending requests are discarded.
		synchronized(bufferFillRequests)
		{
			bufferFillRequests.clear();
			currentRequest = null;
		}
	}

	public StreamSource getMediaStreamSource()
	{
		return mediaStreamSource;
	}

	public void setMediaStreamSource(StreamSource mediaStreamSource)
	{
		// The old source is closed only when a different one is set; an equal source stays open.
		// Setting null closes the current source, leaves none and ends the reader thread; open()
		// starts a new one.
		if(this.mediaStreamSource == null || !this.mediaStreamSource.equals(mediaStreamSource))
		{
			if(this.mediaStreamSource != null)
				this.mediaStreamSource.close();
			this.mediaStreamSource = mediaStreamSource;
		}
		if(mediaStreamSource == null)
			synchronized(bufferFillRequests)
			{
				running = false;
				bufferFillRequests.notify();
			}
	}
}
