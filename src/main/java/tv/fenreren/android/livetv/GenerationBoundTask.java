package tv.fenreren.android.livetv;

/**
 * A task for the player's executor that is dropped when the player has moved on: kind 2 runs the
 * wrapped runnable only while player.playbackGeneration still equals the generation captured when it
 * was posted (e.g. posted at 7, a release bumps it to 8, the runnable never runs) and the player is
 * not released.
 */
public final class GenerationBoundTask implements Runnable {
    public final int generation;
    public final int kind;
    public final LiveVlcPlayer player;
    public final Runnable task;

    public GenerationBoundTask(int generation, int kind, LiveVlcPlayer player, Runnable task) {
        this.generation = generation;
        this.kind = kind;
        this.player = player;
        this.task = task;
    }

    @Override
    public void run() {
        // The check is made when the task runs, not when it is posted, so a release or a new start
        // in between drops it.
        if (player.released || player.playbackGeneration != generation) {
            return;
        }
        task.run();
    }
}
