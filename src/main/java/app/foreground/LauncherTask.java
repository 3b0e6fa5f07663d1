package app.foreground;

import tv.fenreren.android.livetv.LiveTvMediaPlayer;

/** Kind 2: applies a video-track enable/disable on the player thread, e.g. (player, true, 2). */
public final class LauncherTask implements Runnable {
    public final LiveTvMediaPlayer player;
    public final boolean enabled;
    public final int kind;

    public LauncherTask(LiveTvMediaPlayer player, boolean enabled, int kind) {
        this.player = player;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
        // kind is not read, so every instance applies the enable/disable state.
        LiveTvMediaPlayer.applyVideoTrackState(player, enabled);
    }
}
