package events;

import tv.fenreren.android.ui.PreviewBridge;

/**
 * One trailer-page event (PreviewBridge.event(type, value)) handed to the preview activity on its
 * UI thread (kind 8), e.g. type 0 "ended" moves on to the next trailer.
 */
public final class PlayerTimeBridge implements Runnable {
    public final int type;
    public final int kind;
    public final PreviewBridge bridge;
    public final String value;

    public PlayerTimeBridge(int type, int kind, PreviewBridge bridge, String value) {
        this.type = type;
        this.kind = kind;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
