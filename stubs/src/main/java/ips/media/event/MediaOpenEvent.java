/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.event;

import java.util.EventObject;

public class MediaOpenEvent extends EventObject {

	public MediaOpenEvent(Object source) {
		super(source);
	}
}
