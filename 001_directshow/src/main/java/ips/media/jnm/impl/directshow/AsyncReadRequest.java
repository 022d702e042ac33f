/*
 * Carries one read request: sample, position, target buffer and a user value.
 */
package ips.media.jnm.impl.directshow;

import java.nio.ByteBuffer;

public class AsyncReadRequest {

	public ByteBuffer pIMediaSample;
	public long position;
	public ByteBuffer buf;
	public long      dwUser;

}
