package playback;

import org.videolan.libvlc.Media;

import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.LiveVlcPlayer;

/**
 * Kind 3: starts VLC on {@code media} once the lease check passed, only while {@code playVersion}
 * and the media are still the player's (a newer play request replaces this one).
 */
public final class CheckLeaseTask implements Runnable {
    /**
     * When run, playVersion and media are compared with the player's current ones; media is
     * compared by identity.
     */
    public final int playVersion;
    public final int kind;
    public final LiveVlcPlayer player;
    public final Media media;

    public CheckLeaseTask(int playVersion, int kind, LiveVlcPlayer player, Media media) {
        this.playVersion = playVersion;
        this.kind = kind;
        this.player = player;
        this.media = media;
    }

    @Override
    public void run() {
        // A newer play request (version or media) replaced this one: nothing is started.
        if (player.released || playVersion != player.playVersion || media != player.media) {
            return;
        }
        // Both are recorded only after the checks above, so a stale request changes neither the
        // player's media nor VLC's.
        player.pendingMedia = media;
        player.mediaPlayer.setMedia(media);
        // Playback itself starts on the player handler, which holds audio focus and play-when-ready.
        player.handler.post(player::startPlayback);
    }
}
