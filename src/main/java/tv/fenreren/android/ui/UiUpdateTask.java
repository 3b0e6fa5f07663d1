package tv.fenreren.android.ui;

import java.util.List;

import app.control.ProxyRequests;

/**
 * Applies downloaded cues on the UI thread. A result counts only while the controller is open and
 * requestId is still its latest, e.g. the cues of request 3 are dropped once request 4 started;
 * the loading dialog is closed first.
 */
public final class UiUpdateTask implements Runnable {
    public final NativeSubtitleController controller;
    public final int requestId;
    public final List<SubtitleCue> cues;
    public final DownloadItem item;
    public final int kind;

    public UiUpdateTask(NativeSubtitleController controller, int requestId, List<SubtitleCue> cues, DownloadItem item, int kind) {
        this.controller = controller;
        this.requestId = requestId;
        this.cues = cues;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        NativeSubtitleController c = controller;
        // A closed controller or a newer request leaves the dialog alone, since a newer request
        // has its own result coming.
        if (c.closed || requestId != c.requestId) return;
        if (c.dialog != null) {
            ProxyRequests.dismissQuietly(c.dialog);
            // The field is cleared so a later result does not dismiss the dialog a second time.
            c.dialog = null;
        }
        c.applyCues(cues, item);
    }
}
