// Stand-in for an unidentified session-replay SDK (not served): only the members the app calls.
package sink;

/** Stands for the output a recording canvas hands its frames to; the app only passes it through (RecordingCanvas, SanitizingCanvas). */
public interface Sink {
}
