/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The host's plain stream source over a file.
 */
public class FileStreamSource implements StreamSource {

	private final File file;

	private RandomAccessFile raf;

	public FileStreamSource(File file) {
		this.file = file;
	}

	public synchronized void open() throws IOException {
		close();
		raf = new RandomAccessFile(file, "r");
	}

	public synchronized void close() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			raf = null;
		}
	}

	public synchronized long length() throws IOException {
		return raf.length();
	}

	public synchronized void seek(long position) throws IOException {
		raf.seek(position);
	}

	public synchronized int read(byte[] buf, int offset, int len) throws IOException {
		return raf.read(buf, offset, len);
	}

	public synchronized int read(long position, ByteBuffer buf, int len) throws IOException {
		byte[] bytes = new byte[len];
		int read = read(position, bytes, len);
		if (read > 0) {
			buf.put(bytes, 0, read);
		}
		return read;
	}

	public synchronized int read(long position, byte[] buf, int len) throws IOException {
		raf.seek(position);
		return raf.read(buf, 0, len);
	}

	public synchronized int readForced(long position, byte[] buf, int offset, int len) throws IOException {
		raf.seek(position);
		int read = 0;
		for (int r = 0; read < len && (r = raf.read(buf, offset + read, len - read)) != -1;) {
			read += r;
		}
		return read;
	}
}
