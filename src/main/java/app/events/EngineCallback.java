package app.events;

/**
 * The proxy engine's callback into its owner, picked by kind. Kind 1: the PlaybackController that
 * created the engine (set as LocalProxyServer.callback).
 */
public final class EngineCallback {
    public final int kind;
    public final Object target;

    /**
     * The type of target depends on kind; kind 1 expects a PlaybackController.
     */
    public EngineCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
