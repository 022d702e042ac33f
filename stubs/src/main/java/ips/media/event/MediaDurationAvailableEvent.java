/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaDurationAvailableEvent extends EventObject {

	private final long durationNs;

	public MediaDurationAvailableEvent(Object source, long durationNs) {
		super(source);
		this.durationNs = durationNs;
	}

	public long getDurationNs() {
		return durationNs;
	}

	public String toString() {
		return super.toString() + " duration " + durationNs + " ns";
	}
}
