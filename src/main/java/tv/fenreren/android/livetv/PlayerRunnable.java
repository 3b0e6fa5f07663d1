package tv.fenreren.android.livetv;

/**
 * Kind 2: the video size of the compatibility player changed (posted from onNewVideoLayout when
 * notifyResize is set); the player publishes its new state unless it was released.
 */
public final class PlayerRunnable implements Runnable {
    public final LiveVlcPlayer player;
    public final int kind;

    public PlayerRunnable(LiveVlcPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Because this runs after posting, the player may be released by then, and it then
        // publishes nothing.
        if (!player.released) player.updateState();
    }
}
