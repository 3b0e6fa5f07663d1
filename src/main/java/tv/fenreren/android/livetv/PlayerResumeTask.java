/*
 * Deferred resume for a LiveVlcPlayer: run calls resumeIfReady only if the player is not released
 * and its videoOutputTarget is still the same object captured as token, so a task that outlives
 * its output target does nothing.
 */
package tv.fenreren.android.livetv;

public final class PlayerResumeTask implements Runnable {
    public final int kind;
    public final LiveVlcPlayer player;
    public final Object token;

    public PlayerResumeTask(LiveVlcPlayer player, Object token, int kind) {
        this.kind = kind;
        this.player = player;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Only kind 0 rejects a null token; other kinds resume with a null token whenever
                // the target is null too.
                if (!player.released && token != null && player.videoOutputTarget == token) player.resumeIfReady();
                return;
            }
            case 1: {
                if (!player.released && player.videoOutputTarget == token) player.resumeIfReady();
                return;
            }
            default: {
                if (!player.released && player.videoOutputTarget == token) player.resumeIfReady();
                return;
            }
        }
    }
}
