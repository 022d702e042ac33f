/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media;

public class NativeMediaSystemException extends Exception {

	public NativeMediaSystemException(String message) {
		super(message);
	}

	public NativeMediaSystemException(Throwable cause) {
		super(cause);
	}
}
