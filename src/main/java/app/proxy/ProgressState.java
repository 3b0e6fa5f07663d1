package app.proxy;

/**
 * The latest progress of a proxied body: network key and elapsedRealtime(), written together
 * while holding this object's monitor (RecordingSource).
 */
public final class ProgressState {
    public String progressKey;
    public long progressAt;
}
