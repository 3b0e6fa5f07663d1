// Stand-in for an unidentified session-replay SDK (not served): only the members the app calls.
package session;

/** Stands for the replay session a recording belongs to; the app only passes it through (RecordingCanvas, SanitizingCanvas). */
public interface Session {
}
