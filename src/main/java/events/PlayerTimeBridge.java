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
        tv.fenreren.android.ui.MoviePreviewActivity activity = bridge.activity;
        if (activity.released || activity.finished) return;
        // 0 ended: the next trailer; 1 playing: the loading text goes; 2 error: the fallback.
        if (type == 0) {
            new tv.fenreren.android.ui.MoviePreviewAction(activity, 2).run();
        } else if (type == 1) {
            activity.statusView.setVisibility(android.view.View.GONE);
        } else if (type == 2) {
            activity.showFallback();
        }
    }
}
