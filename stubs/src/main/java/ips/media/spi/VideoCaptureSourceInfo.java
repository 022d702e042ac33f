/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ips.media.spi;

public interface VideoCaptureSourceInfo {
}
