/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.spi;

import ips.media.MediaDecodingPlayer;
import ips.media.NativeMediaSystemException;

import ipsk.text.Version;
import ipsk.util.LocalizableMessage;

/**
 * A native media system, created by the host from a service descriptor's implementation class name.
 */
public interface NativeMediaSystem {

	void initialize() throws NativeMediaSystemException;

	LocalizableMessage getTitle();

	Version getImplementationVersion();

	boolean supportsMediaDecodingPlayer();

	boolean supportsVideoCapture();

	MediaDecodingPlayer createMediaDecodingPlayer();
}
