/*
 * Stand-in for the host media framework (see README): only the members this plug-in calls.
 */
package ipsk.text;

public class Version {

	private final int[] parts;

	public Version(int[] parts) {
		this.parts = parts;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int part : parts) {
			sb.append(sb.length() > 0 ? "." : "").append(part);
		}
		return sb.toString();
	}
}
