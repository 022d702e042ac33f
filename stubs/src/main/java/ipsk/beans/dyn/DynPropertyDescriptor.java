/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ipsk.beans.dyn;

public interface DynPropertyDescriptor {
}
