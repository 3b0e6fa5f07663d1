/*
 * Runs one of three LiveTvActivity callbacks later, with arguments captured at construction. Two
 * of them, a guide search and a browser render, take an index, a list, a text and a flag. The
 * third takes the result of a legacy catalog retry with its cancel tracker and playback lease.
 */
package tv.fenreren.android.livetv;

import java.util.List;

public final class LiveTvTask4 implements Runnable {
    public final int action;
    public final LiveTvActivity activity;
    public final int index;
    /**
     * list and text are typed Object so the retry constructor can store a PlaylistCancelTracker
     * and a PlaybackLease in them.
     */
    public final Object list;
    public final Object text;
    public final boolean enabled;

    /**
     * The action code comes last here. Use 0 for search or 1 for render, since any other code
     * makes run cast list and text to the retry types.
     */
    public LiveTvTask4(LiveTvActivity liveTvActivity, int i, List list, String str, boolean z, int i2) {
        this.action = i2;
        this.activity = liveTvActivity;
        this.index = i;
        this.list = list;
        this.text = str;
        this.enabled = z;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                LiveTvActivity liveTvActivity = this.activity;
                List list = (List) this.list;
                String str = (String) this.text;
                boolean z = this.enabled;
                LiveTvActivity.searchEntireGuideAt(liveTvActivity, this.index, list, str, z);
                return;
            case 1:
                LiveTvActivity liveTvActivity2 = this.activity;
                List list2 = (List) this.list;
                String str2 = (String) this.text;
                boolean z2 = this.enabled;
                LiveTvActivity.renderBrowserAt(liveTvActivity2, this.index, list2, str2, z2);
                return;
            default:
                LiveTvActivity liveTvActivity3 = this.activity;
                boolean z3 = this.enabled;
                PlaylistCancelTracker playlistCancelTracker = (PlaylistCancelTracker) this.list;
                PlaybackLease playbackLease = (PlaybackLease) this.text;
                int i = this.index;
                LiveTvActivity.onLegacyCatalogRetryResult(liveTvActivity3, z3, playlistCancelTracker, playbackLease, i);
        }
    }

    /**
     * Always builds the retry task, code 2.
     */
    public LiveTvTask4(LiveTvActivity liveTvActivity, boolean z, PlaylistCancelTracker tracker, PlaybackLease lease, int i) {
        this.action = 2;
        this.activity = liveTvActivity;
        this.enabled = z;
        this.list = tracker;
        this.text = lease;
        this.index = i;
    }
}
