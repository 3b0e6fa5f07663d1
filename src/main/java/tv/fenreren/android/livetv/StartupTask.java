package tv.fenreren.android.livetv;

/** Kind 0: the first resume of the compatibility engine's video output. (Not ui.StartupTask.) */
public final class StartupTask implements Runnable {
    public final int kind;
    public final LiveVlcPlayer player;

    public StartupTask(int kind, LiveVlcPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void run() {
        // kind is never read here: every run attaches the video output.
        player.attachVideoOutput();
    }
}
