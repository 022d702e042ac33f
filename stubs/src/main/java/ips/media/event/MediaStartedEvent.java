/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaStartedEvent extends EventObject {

	public MediaStartedEvent(Object source) {
		super(source);
	}
}
