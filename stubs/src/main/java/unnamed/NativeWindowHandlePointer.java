/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface NativeWindowHandlePointer extends NativeWindowHandle {

	ByteBuffer pointerValue();
}
