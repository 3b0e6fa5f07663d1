/*
 * Runs one diagnostics job, chosen by taskId, against a shared manager, and several jobs queue
 * further tasks on the manager's executor. Uploads are guarded by the manager's running flag. The
 * default case sets the flag and queues case 2, and case 2 clears it in finally, so at most one
 * upload is queued or running. Case 3 queues case 4, which queues a platform start event. Case 5
 * releases the contextRefreshing flag after a context refresh.
 */
package app.diagnostics;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.check.InsetsPaddingListener;

import tv.fenreren.android.FenreRenApplication;

import strings.StringUtils;

import helpers.DiagnosticsHelper;

// Runs one diagnostics job, selected by taskId, on the owner's behalf.
public final class TelemetryTask implements Runnable {
    public final int taskId;
    public final DiagnosticsManager owner;

    public TelemetryTask(DiagnosticsManager manager, int taskId) {
        this.taskId = taskId;
        this.owner = manager;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                DiagnosticsManager manager = this.owner;
                try {
                    // Elapsed realtime is monotonic, so wall-clock changes can't skew the
                    // duration. For example, a start of 1000 and an end of 1012 give duration_ms
                    // 12, which covers both the capture and the timestamp.
                    long startedAt = android.os.SystemClock.elapsedRealtime();
                    manager.memorySample = DiagnosticsHelper.captureMemoryInfo().toString();
                    manager.memorySampleTime = android.os.SystemClock.elapsedRealtime();
                    JSONObject event = manager.buildEvent("memory_sample", DiagnosticsManager.jsonWith("duration_ms", android.os.SystemClock.elapsedRealtime() - startedAt), System.currentTimeMillis());
                    manager.persistEvent(event, false);
                    // The sample event also becomes the saved checkpoint.
                    manager.saveCheckpoint(event);
                } catch(Throwable throwable) {
                    DiagnosticsManager.recordException("memory_sample_failed", throwable);
                }
                break;
            }
            case 1:
                this.owner.refreshDeviceContext();
                break;
            case 2: {
                DiagnosticsManager manager = this.owner;
                AtomicBoolean running = manager.running;
                try {
                    manager.uploadPendingEvents();
                }
                catch(Throwable unused_ex) {
                    // A failed upload only increments the shared failure counter. The flag is
                    // still cleared in finally, so a later request can queue a new upload.
                    DiagnosticsManager.uploadFailures.incrementAndGet();
                }
                finally {
                    running.set(false);
                }
                break;
            }
            case 3: {
                DiagnosticsManager manager = this.owner;
                try {
                    // A rejected submit throws a RuntimeException, which is counted as a dropped
                    // event instead of reaching the caller.
                    manager.executor.execute(new TelemetryTask(manager, 4));
                }
                catch(RuntimeException unused_ex) {
                    DiagnosticsManager.droppedCount.incrementAndGet();
                }
                break;
            }
            case 4: {
                DiagnosticsManager manager = this.owner;
                DiagnosticsManager.queueEvent("platform_start", InsetsPaddingListener.buildPlatformInfo(manager.application, manager.processName));
                break;
            }
            case 5: {
                DiagnosticsManager manager = this.owner;
                AtomicBoolean refreshing = manager.contextRefreshing;
                try {
                    manager.refreshDeviceContext();
                }
                finally {
                    refreshing.set(false);
                }
                break;
            }
            case 6: {
                DiagnosticsManager manager = this.owner;
                FenreRenApplication fenreRenApplication = manager.application;
                int count = 0;
                // Outside the main process the count stays 0, so foreground is false there.
                if(StringUtils.isMainProcess(fenreRenApplication)) {
                    count = fenreRenApplication.lifecycleState;
                }
                manager.retryCount = count;
                // Foreground means the lifecycle count is above zero; for example, 2 gives true.
                manager.foreground = count > 0;
                manager.application.registerActivityLifecycleCallbacks(new FocusHighlightListener(0, manager));
                break;
            }
            case 7:
                DiagnosticsManager.collectExitHistory(this.owner);
                break;
            case 8: {
                DiagnosticsManager manager = this.owner;
                try {
                    // Any failure is swallowed, so it never reaches the executor's thread.
                    manager.checkMainThreadStall();
                }
                catch(Throwable unused_ex) {
                }
                break;
            }
            case 9:
                // The heartbeat carries empty properties and doesn't request a flush.
                this.owner.dispatchEvent("heartbeat", new JSONObject(), false);
                break;
            default: {
                DiagnosticsManager manager = this.owner;
                AtomicBoolean running = manager.running;
                // Only one upload may be queued at a time.
                if(running.compareAndSet(false, true)) {
                    try {
                        manager.executor.execute(new TelemetryTask(manager, 2));
                    }
                    catch(Throwable unused_ex) {
                        // The submit failed, so the flag is reset; otherwise no later upload could
                        // ever be queued.
                        running.set(false);
                    }
                }
            }
        }
    }
}
