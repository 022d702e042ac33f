/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A random access source of media bytes.
 */
public interface StreamSource {

	void open() throws IOException;

	void close();

	long length() throws IOException;

	void seek(long position) throws IOException;

	/**
	 * Reads at the current position.
	 * 
	 * @return the number of bytes read, -1 at the end
	 */
	int read(byte[] buf, int offset, int len) throws IOException;

	/**
	 * Reads up to len bytes at position into buf, from its position on.
	 * 
	 * @return the number of bytes read, -1 at the end
	 */
	int read(long position, ByteBuffer buf, int len) throws IOException;

	/**
	 * Reads up to len bytes at position.
	 * 
	 * @return the number of bytes read, -1 at the end
	 */
	int read(long position, byte[] buf, int len) throws IOException;

	/**
	 * Reads until len bytes are read or the end is reached.
	 * 
	 * @return the number of bytes read
	 */
	int readForced(long position, byte[] buf, int offset, int len) throws IOException;
}
