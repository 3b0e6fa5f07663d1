package tasks;

import android.view.View;

import tv.fenreren.android.livetv.ActionRunnable;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.PictureMonitor;

/**
 * One check of the first-frame picture monitor (kind 3), posted 300 ms after the first frame:
 * samples {@code surface} and, while {@code generation} is still the monitor's, reschedules itself
 * until the picture is confirmed or runs {@code action}.
 */
public final class MonitorTask implements Runnable {
    public final PictureMonitor monitor;
    public final View surface;
    public final ActionRunnable action;
    public final int generation;
    public final int kind;

    public MonitorTask(PictureMonitor monitor, View surface, ActionRunnable action, int generation, int kind) {
        this.monitor = monitor;
        this.surface = surface;
        this.action = action;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException(LiveTvActivity.NOT_YET);
    }
}
