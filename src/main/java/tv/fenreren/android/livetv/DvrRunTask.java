package tv.fenreren.android.livetv;

/**
 * One step run on the DVR service's cleanup executor (kind 5), e.g. the start of a scheduled
 * recording; the service queues it through postCleanup.
 */
public final class DvrRunTask implements Runnable {
    public final int kind;
    public final DvrService service;
    public final Runnable task;

    public DvrRunTask(int kind, DvrService service, Runnable task) {
        this.kind = kind;
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        // Neither kind nor service is read here. The wrapped task runs on whichever thread runs
        // this one.
        task.run();
    }
}
