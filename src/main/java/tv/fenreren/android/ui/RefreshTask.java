package tv.fenreren.android.ui;

/**
 * The "retry" action of a failed subtitle download (kind 1): fetches the same result again for the
 * controller.
 */
public final class RefreshTask implements Runnable {
    public final NativeSubtitleController controller;
    public final DownloadItem item;
    public final int kind;

    public RefreshTask(NativeSubtitleController controller, DownloadItem item, int kind) {
        this.controller = controller;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        NativeSubtitleController c = controller;
        if (c.closed) return;
        // Earlier downloads are cancelled and the request id is raised, so UiUpdateTask applies
        // only this retry's result.
        c.taskRunner.cancelAll();
        c.showLoadingDialog();
        // The id is captured before the background fetch so both result posts can be checked
        // against any later request.
        int requestId = ++c.requestId;
        DownloadItem item = this.item;
        c.executor.execute(() -> {
            try {
                // PlayerCallbacks kind 7 parses the fetched bytes into cues for this item.
                java.util.List<SubtitleCue> cues = (java.util.List<SubtitleCue>) c.taskRunner.fetch(item.fileId, new PlayerCallbacks(7, item));
                c.handler.post(new UiUpdateTask(c, requestId, cues, item, 0));
            } catch (Exception error) {
                // The error dialog offers this same download again.
                c.handler.post(new app.callbacks.DispatchTask(c, requestId, error, item, 9));
            }
        });
    }
}
