/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package unnamed;

public interface NativeMediaResult {

	boolean isError();
}
