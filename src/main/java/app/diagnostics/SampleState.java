/*
 * Plain mutable holder for one sample's count, flags and timing values.
 */
package app.diagnostics;

public final class SampleState {
	public int count;
	public boolean hasData;
	public boolean isValid;
	public long elapsedNs;
	public long lastSeenNs;
	public long startTimeNs;

}
