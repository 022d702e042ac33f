/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.control;

import java.util.EventObject;

public interface MediaControlListener {

	/**
	 * Called with each event a player sends.
	 */
	void update(EventObject event);
}
