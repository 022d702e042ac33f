/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package unnamed;

public class NativeWindowHandleLong implements NativeWindowHandle {

	private final long value;

	public NativeWindowHandleLong(long value) {
		this.value = value;
	}

	public long longValue() {
		return value;
	}
}
