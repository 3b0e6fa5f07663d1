package tv.fenreren.android.livetv;

import java.util.concurrent.ThreadFactory;

// Creates the player's command thread and records it on the player.
public final class VlcThreadFactory implements ThreadFactory {
    public final LiveVlcPlayer player;

    public VlcThreadFactory(LiveVlcPlayer player) {
        this.player = player;
    }

    @Override
    public final Thread newThread(Runnable r) {
        LiveVlcPlayer x = this.player;
        // The created thread is recorded on the player, so a later call to this factory replaces
        // that reference.
        Thread thread = new Thread(r, "tvbox-vlc-commands");
        x.executorThread = thread;
        return thread;
    }
}
