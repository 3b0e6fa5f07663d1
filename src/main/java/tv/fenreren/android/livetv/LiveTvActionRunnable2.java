/*
 * Defers one playback or catalog recovery step of the live TV activity. It captures the activity
 * and an int, and when run it forwards both to the static activity method chosen by kind. Kinds 0
 * to 5 each have their own method, and any other kind restores the catalog.
 */
package tv.fenreren.android.livetv;

public final class LiveTvActionRunnable2 implements Runnable {
    public final int kind;
    public final LiveTvActivity activity;
    public final int value;

    /**
     * The int is passed to the chosen method unchanged, so its meaning depends on that method.
     */
    public LiveTvActionRunnable2(LiveTvActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveTvActivity.restartPlatformDecoderAt(this.activity, this.value);
                return;
            case 1:
                LiveTvActivity.restoreCatalogFallback(this.activity, this.value);
                return;
            case 2:
                LiveTvActivity.scheduleRecoveryAt(this.activity, this.value);
                return;
            case 3:
                LiveTvActivity.retryCatalogAt(this.activity, this.value);
                return;
            case 4:
                LiveTvActivity.resetSessionAt(this.activity, this.value);
                return;
            case 5:
                LiveTvActivity.fallbackOriginalTransportAt(this.activity, this.value);
                return;
            default:
                LiveTvActivity.restoreCatalogAt(this.activity, this.value);
                return;
        }
    }
}
