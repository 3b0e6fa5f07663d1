/*
 * Defers one of three LiveTvActivity idle actions, chosen by kind. It carries the generation and
 * lease captured at construction, so the activity acts on those values rather than on whatever is
 * current when the task runs. Kind 0 calls access$idleIfOpen, kind 1 calls access$idleOnWorkerAt,
 * and any other kind calls access$idleOnWorkerNow.
 */
package tv.fenreren.android.livetv;

public final class LiveTvActionRunnable implements Runnable {
    public final int kind;
    public final LiveTvActivity activity;
    public final int generation;
    public final PlaybackLease lease;

    public LiveTvActionRunnable(LiveTvActivity activity, int generation, PlaybackLease lease, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.generation = generation;
        this.lease = lease;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LiveTvActivity.access$idleIfOpen(this.generation, activity, this.lease);
                break;
            case 1:
                LiveTvActivity.access$idleOnWorkerAt(this.generation, activity, this.lease);
                break;
            default:
                LiveTvActivity.access$idleOnWorkerNow(this.generation, activity, this.lease);
                break;
        }
    }
}
