/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package unnamed;

/**
 * A native window, as a number or a pointer.
 */
public interface NativeWindowHandle {
}
