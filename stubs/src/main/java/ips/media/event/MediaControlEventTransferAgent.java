/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.event;

import ips.media.control.MediaControlListener;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every listener added, in the calling thread.
 */
public class MediaControlEventTransferAgent {

	private final CopyOnWriteArrayList<MediaControlListener> listeners = new CopyOnWriteArrayList<MediaControlListener>();

	public void addListener(MediaControlListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(MediaControlListener listener) {
		listeners.remove(listener);
	}

	public void fireEvent(EventObject event) {
		for (MediaControlListener listener : listeners) {
			listener.update(event);
		}
	}
}
