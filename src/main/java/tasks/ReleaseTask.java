package tasks;

import com.google.common.util.concurrent.SettableFuture;
import org.videolan.libvlc.Media;
import tv.fenreren.android.livetv.LiveVlcPlayer;

/** Kind 23: on the player's executor, frees the native Media and completes the future. */
public final class ReleaseTask implements Runnable {
    public final LiveVlcPlayer player;
    public final Media media;
    public final SettableFuture future;
    public final int kind;

    public ReleaseTask(LiveVlcPlayer player, Media media, SettableFuture future, int kind) {
        this.player = player;
        this.media = media;
        this.future = future;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The player is stopped before the Media is freed, so VLC no longer uses it.
        player.vlcPlayer.stop();
        if (media != null) {
            media.release();
        }
        // The future completes only after the release, so waiters can count on the media being
        // freed.
        future.set(null);
    }
}
