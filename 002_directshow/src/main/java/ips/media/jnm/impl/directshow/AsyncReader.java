package ips.media.jnm.impl.directshow;

import ips.media.io.StreamSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Media stream source async reader for native access.
 * Queues read requests and fills their buffers from the media stream source.
 *
 */
public class AsyncReader implements Runnable {

	/**
	 * Pending read requests. The queue is also the monitor for every wait and notify between
	 * request(), beginFlush(), waitForNext() and run().
	 */
	private ConcurrentLinkedQueue<AsyncReadRequest> bufferFillRequests = new ConcurrentLinkedQueue<AsyncReadRequest>();

	/**
	 * Request handed over by run(). run() keeps polling until this is set back to null or flushing
	 * begins.
	 */
	private volatile AsyncReadRequest currentRequest = null;

	private Thread thread;

	private volatile boolean running;

	private volatile boolean flushing = false;

	private volatile boolean flushed = false;

	private StreamSource mediaStreamSource = null;

	/**
	 * Create new {@link AsyncReader}
	 */
	public AsyncReader() {
		super();
		this.running = true;
	}

	/**
	 * Return length of the media stream source
	 * 
	 * @return the length
	 * @throws IOException
	 */
	public long length() throws IOException {
		return mediaStreamSource.length();
	}

	/**
	 * Open media stream source
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException {
		if (mediaStreamSource != null) {
			mediaStreamSource.open();
		}
	}

	/**
	 * Send request
	 * 
	 * @param nativeIMediaSample
	 * @param position
	 * @param bb
	 * @param requestID
	 */
	public void request(ByteBuffer nativeIMediaSample, long position, ByteBuffer bb, long requestID) {
		AsyncReadRequest bfr = new AsyncReadRequest();
		bfr.pIMediaSample = nativeIMediaSample;
		bfr.position = position;
		bfr.buf = bb;
		bfr.dwUser = requestID;
		bufferFillRequests.add(bfr);
		// notifyAll() needs the monitor held; without it, it throws IllegalMonitorStateException.
		// The add itself needs no lock because the queue is concurrent.
		synchronized (bufferFillRequests) {
			bufferFillRequests.notifyAll();
		}
	}

	/**
	 * Begin flush
	 */
	public void beginFlush() {
		synchronized (bufferFillRequests) {
			int pending = bufferFillRequests.size();
			if (pending > 0) {
				System.out.println("Pending req: " + pending);
			}
			// Set under the lock before notifyAll(), so a woken waitForNext() sees it and can
			// return null once the queue is empty.
			flushing = true;
			bufferFillRequests.notifyAll();
		}
	}

	/**
	 * End flush
	 */
	public void endFlush() {
		flushing = false;
	}

	/**
	 * Wait for next async request and return it prefilled.
	 * 
	 * @param timeout (currently ignored)
	 * @return next pending async request, <code>null</code> if none 
	 */
	public AsyncReadRequest waitForNext(long timeout) {
		AsyncReadRequest bfr = null;
		// returns null only when flushing and no requests are pending
		do {
			synchronized (bufferFillRequests) {
				// a request run() has filled is handed over as it is
				if ((bfr = currentRequest) != null) {
					currentRequest = null;
					return bfr;
				}
				bfr = bufferFillRequests.poll();
			}

			if (bfr != null) {
				ByteBuffer bb = bfr.buf;
				int bufSize = bb.capacity();
				// Always asks for the full capacity from the request position. At end of stream
				// only the bytes read are put, e.g. capacity 4096 with 1000 bytes left puts 1000.
				// bb needs at least that many bytes remaining.
				byte[] buf = new byte[bufSize];
				try {
					int read = readForced(bfr.position, buf, 0, bufSize);
					bb.put(buf, 0, read);
				} catch (IOException e) {
					// On a read error the request is still returned, with its buffer not filled.
					e.printStackTrace();
				}
			} else {
				// wait for new requests
				synchronized (bufferFillRequests) {
					try {
						// Bounded wait. The loop condition is rechecked after every wake-up or
						// timeout.
						bufferFillRequests.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		} while (bfr == null && (!flushing || bufferFillRequests.size() != 0));
		return bfr;
	}

	/**
	 * Read synchronized (seek + read).
	 * 
	 * @param pos  the seek position
	 * @param buf  the byte buffer
	 * @param len  the length of the buffer
	 * @return number of bytes read or <code>-1</code> if end of stream reched
	 * @throws IOException
	 */
	public int readSync(long pos, ByteBuffer buf, int len) throws IOException {
		mediaStreamSource.seek(pos);
		byte[] bufArr = new byte[len];
		// Single read call, so r may be less than len, or -1 at end of stream. Only the r bytes
		// read are put, so buf needs up to len bytes remaining.
		int r = mediaStreamSource.read(bufArr, 0, len);
		for (int i = 0; i < r; i++) {
			buf.put(bufArr[i]);
		}
		return r;
	}

	/**
	 * Read synchronized (seek + read)
	 * Same as {@link #readSync(long, ByteBuffer, int)} with byte array as target.
	 * 
	 * @param pos  the seek position
	 * @param buf  the byte buffer
	 * @param len  the length of the buffer
	 * @return number of bytes read
	 * @throws IOException
	 */
	public int readSync(long pos, byte[] buf, int len) throws IOException {
		mediaStreamSource.seek(pos);
		int toRead = len;
		int r = 0;
		int read = 0;
		// Repeats until len bytes are read or read() returns -1. The result is 0..len and never
		// -1. A read of 0 bytes loops again.
		do {
			r = mediaStreamSource.read(buf, read, toRead);
			if (r > 0) {
				toRead -= r;
				read += r;
			}
		} while (r != -1 && toRead > 0);
		return read;
	}

	/**
	 * Read forced.
	 * This blocks until requested amount is read or <code>-1</code> reached
	 * 
	 * @param position the seek position
	 * @param buf      buffer
	 * @param offset   offset in buffer
	 * @param len      length to read
	 * @return number of bytes read
	 * @throws IOException
	 */
	public int readForced(long position, byte[] buf, int offset, int len) throws IOException {
		int toRead = len;
		int r = 0;
		int read = 0;
		mediaStreamSource.seek(position);
		// Same as readSync(long, byte[], int) but writes from offset. End of stream shows as a
		// count below len, not as -1.
		do {
			r = mediaStreamSource.read(buf, offset + read, toRead);
			if (r > 0) {
				toRead -= r;
				read += r;
			}
		} while (r != -1 && toRead > 0);
		return read;
	}

	/**
	 * Reads async requests from queue
	 */
	@Override
	public void run() {
		while (running) {
			AsyncReadRequest bfr = null;
			synchronized (bufferFillRequests) {
				bfr = bufferFillRequests.poll();
			}

			if (bfr != null) {
				ByteBuffer bb = bfr.buf;
				int bufSize = bb.capacity();
				byte[] buf = new byte[bufSize];
				try {
					int read = readForced(bfr.position, buf, 0, bufSize);
					bb.put(buf, 0, read);
					synchronized (bufferFillRequests) {
						// notifies waited for Next
						currentRequest = bfr;
						// Wakes one thread waiting on the queue monitor.
						bufferFillRequests.notify();
						// wait until the result is processed or flushing begins
						while (currentRequest != null && !flushing) {
							// Waits 1 ms at a time, so currentRequest and flushing are rechecked
							// about every millisecond while the monitor is released.
							bufferFillRequests.wait(1);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
					running = false;
				}
			} else {
				// wait for new requests
				synchronized (bufferFillRequests) {
					try {
						bufferFillRequests.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						running = false;
					}
				}

			}
		}
	}

	/**
	 * @return the mediaStreamSource
	 */
	public StreamSource getMediaStreamSource() {
		return mediaStreamSource;
	}

	/**
	 * @param mediaStreamSource the mediaStreamSource to set
	 */
	public void setMediaStreamSource(StreamSource mediaStreamSource) {
		this.mediaStreamSource = mediaStreamSource;
		// a reader thread ends once there is no source to read
		running = mediaStreamSource != null;
	}

}
