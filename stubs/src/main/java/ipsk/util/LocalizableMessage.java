/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ipsk.util;

public class LocalizableMessage {

	private final String message;

	public LocalizableMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return message;
	}
}
