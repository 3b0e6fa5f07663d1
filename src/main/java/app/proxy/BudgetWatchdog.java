/*
 * Cancels an OkHttp call once its idle budget or its total budget runs out, and records the reason
 * in a shared reference. Each run compares System.nanoTime with the fixed start time and with the
 * shared last-activity timestamp. The shared cancelled flag means the reason is set and the call
 * cancelled at most once, across repeated runs and any other holder of that flag.
 */
package app.proxy;

import okhttp3.Call;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class BudgetWatchdog implements Runnable {
    public final long idleBudgetNanos;
    public final long totalBudgetNanos;
    public final AtomicBoolean cancelled;
    public final Call call;
    public final AtomicReference reason;
    public final long startNanos;
    public final AtomicLong lastActivityNanos;

    public BudgetWatchdog(long startNanos, long totalBudgetNanos, AtomicLong lastActivityNanos, long idleBudgetNanos, AtomicBoolean cancelled, AtomicReference reason, Call call) {
        this.startNanos = startNanos;
        this.totalBudgetNanos = totalBudgetNanos;
        this.lastActivityNanos = lastActivityNanos;
        this.idleBudgetNanos = idleBudgetNanos;
        this.cancelled = cancelled;
        this.reason = reason;
        this.call = call;
    }

    @Override public void run() {
        long now = System.nanoTime();
        boolean totalElapsed = now - this.startNanos >= this.totalBudgetNanos;
        // Returns while both budgets still hold. It also returns when the flag was already set by
        // an earlier run or another holder. compareAndSet runs only after a budget has run out.
        if ((now - this.lastActivityNanos.get() < this.idleBudgetNanos && !totalElapsed) || !this.cancelled.compareAndSet(false, true)) return;
        // Idle expiry is reported only when the total budget has not also elapsed. A total budget
        // under 15 seconds, e.g. 10 s, is reported as direct_retry_budget, while e.g. 30 s gives
        // total_budget.
        this.reason.set(!totalElapsed ? "idle_budget" : this.totalBudgetNanos < TimeUnit.SECONDS.toNanos(15) ? "direct_retry_budget" : "total_budget");
        this.call.cancel();
    }
}
