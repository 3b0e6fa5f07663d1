package tv.fenreren.android.livetv;

import android.os.Handler;
import android.os.Looper;

/**
 * A view controller polled every 500 ms by PeriodicRefreshTask kind 0 until {@code stopped} is set.
 */
public final class PlayerController {
    public final Handler handler;
    public volatile boolean stopped;

    public PlayerController() {
        this(new Handler(Looper.getMainLooper()));
    }

    public PlayerController(Handler handler) {
        this.handler = handler;
    }

    public void refresh() {
        throw new UnsupportedOperationException(LiveTvActivity.NOT_YET);
    }
}
