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
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
