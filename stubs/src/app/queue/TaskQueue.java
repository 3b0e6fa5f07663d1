// Stand-in under the caller's name (TaskRunnable2 kind 20; by MISSING-CLASSES.md 2.11 probably an SDK's
// work queue, low confidence that it is app code). No caller edited. Only the members called.
package app.queue;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A FIFO of tasks. pending is set while a drain is wanted (typed Object, read as an AtomicBoolean);
 * enqueue appends, requeue runs the queue's tasks in order until it is empty.
 */
public final class TaskQueue {
    public final Object pending = new AtomicBoolean(false);
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    public void enqueue(Runnable task) {
        synchronized (tasks) {
            tasks.addLast(task);
        }
    }

    /** Drains the queue on the calling thread; task is the one that triggered the drain. */
    public void requeue(Runnable task) {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.pollFirst();
            }
            if (next == null) {
                return;
            }
            next.run();
        }
    }
}
