package tv.fenreren.android.livetv;

import android.os.Handler;
import android.os.Looper;

/**
 * A view controller polled every 500 ms by PeriodicRefreshTask kind 0 until {@code stopped} is set:
 * for a LibVLC player, each poll checks the start and asks for a status snapshot (tracks, time,
 * shown pictures) unless one is still pending.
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

    public LiveVlcPlayer player;

    public PlayerController(Handler handler, LiveVlcPlayer player) {
        this(handler);
        this.player = player;
    }

    public void refresh() {
        LiveVlcPlayer vlc = player;
        // A missing or released player sets stopped, which ends the polling.
        if (vlc == null || vlc.released) {
            stopped = true;
            return;
        }
        // The snapshot request runs on the player's executor, not on this handler's thread.
        vlc.postToExecutor(new PlayerAction(vlc, 0));
        vlc.startCompatDecoder();
    }
}
