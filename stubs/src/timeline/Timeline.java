// Stand-in for an unidentified session-replay SDK (not served): only the members the app calls.
package timeline;

/** Stands for the replay timeline a recording canvas writes to; the app only passes it through (RecordingCanvas, SanitizingCanvas). */
public interface Timeline {
}
