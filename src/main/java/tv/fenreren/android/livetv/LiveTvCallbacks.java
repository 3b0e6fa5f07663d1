package tv.fenreren.android.livetv;

/**
 * Passes loading visibility and decoder surface replacement on to the activity.
 */
public final class LiveTvCallbacks implements t2.b0_2, t2.a0_2 {
    public final LiveTvActivity activity;

    public LiveTvCallbacks(LiveTvActivity activity) { this.activity = activity; }

    @Override
    public void a(boolean active) {
        LiveTvActivity.setLoadingVisible(activity, active);
    }

    @Override
    public void e(int max) {
        LiveTvActivity.replaceDecoderSurfaceAt(activity, max);
    }
}
