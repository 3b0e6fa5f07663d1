package app.dispatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.bootstrap.DownloadRowView;
import app.bootstrap.MediaDownloads;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.videolan.libvlc.LibVLC;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;
import tv.fenreren.android.livetv.BackgroundTask;
import tv.fenreren.android.livetv.DvrService;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.livetv.Recording;
import tv.fenreren.android.livetv.RecordingStore;
import tv.fenreren.android.ui.PosterLoader;
import tv.fenreren.android.updates.UpdateActivity;

import fa.ContentKind;

// Runs one of several small tasks selected by mode; the four arguments are cast according to the mode.
public final class WorkerTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public WorkerTask(Object first, Object second, Object third,
            Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    // Sets the bitmap on every still attached ImageView whose tag is the loaded url, unless the loader is closed.
    private final void applyBitmap() {
        PosterLoader loader = (PosterLoader) first;
        List batch = (List) second;
        String url = (String) third;
        Bitmap bitmap = (Bitmap) fourth;
        synchronized (loader) {
            if (loader.closed)
                return;
            for (WeakReference ref : (List<WeakReference>) batch) {
                ImageView view = (ImageView) ref.get();
                // The tag check skips views that were reused for a different url while the bitmap
                // loaded.
                if (view != null && view.isAttachedToWindow() && url.equals(view.getTag()))
                    view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AnnouncementManager host = (AnnouncementManager) first;
                boolean[] destroyed = (boolean[]) second;
                WebView webView = (WebView) third;
                Dialog dialog = (Dialog) fourth;
                // The shared flag makes WebView teardown run once even if this task runs more than
                // once.
                if (!destroyed[0]) {
                    destroyed[0] = true;
                    if (webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    try {
                        webView.destroy();
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
                if (host.currentDialog == dialog) {
                    host.currentDialog = null;
                    host.shownAnnouncement = null;
                }
                return;
            }
            case 1:
                f7.p.k((View) first, (f7.p) second, (m8.k_2) third, (ArrayList) fourth);
                return;
            case 2: {
                AtomicBoolean done = (AtomicBoolean) first;
                Handler handler = (Handler) second;
                AtomicReference pending = (AtomicReference) third;
                t2.e_2 action = (t2.e_2) fourth;
                // Only the first caller wins the flag; later calls do nothing, so pending and
                // action run once.
                if (done.compareAndSet(false, true)) {
                    handler.removeCallbacksAndMessages(null);
                    ((Runnable) pending.get()).run();
                    action.run();
                }
                return;
            }
            case 3: {
                q5.c_2 crashContext = (q5.c_2) first;
                String sessionId = (String) second;
                Map keys = (Map) third;
                List rollouts = (List) fourth;
                m5.h_2 store = (m5.h_2) crashContext.v;
                AtomicMarkableReference userId = (AtomicMarkableReference) crashContext.A;
                if ((String) userId.getReference() != null) {
                    store.i(sessionId, (String) userId.getReference());
                }
                if (!keys.isEmpty()) {
                    store.h(sessionId, keys, false);
                }
                if (!rollouts.isEmpty()) {
                    File file = store.a.g(sessionId, "rollouts-state");
                    // This branch cannot be reached, as the list was checked non-empty just above.
                    if (rollouts.isEmpty()) {
                        m5.h_2.g(file, "Rollout state is empty for session: " + sessionId);
                    } else {
                        BufferedWriter writer = null;
                        try {
                            String json = m5.h_2.e(rollouts);
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                                    m5.h_2.b));
                            writer.write(json);
                            writer.flush();
                        } catch (Exception e) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                            // On a write failure the file is passed to f so a partial state file
                            // is not left.
                            m5.h_2.f(file);
                        } finally {
                            k5.h_2.b(writer, "Failed to close rollouts state file.");
                        }
                    }
                }
                return;
            }
            case 4: {
                UpdateActivity activity = (UpdateActivity) first;
                File file = (File) second;
                Exception error = (Exception) third;
                String note = (String) fourth;
                // A finishing or destroyed activity gets no UI updates.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.busy = false;
                    activity.cachedUpdate = file;
                    if (error != null) {
                        activity.showError(error);
                    } else if (file != null) {
                        activity.logEvent("update_cache_restored", "verified", null);
                        activity.showReadyToInstall(note);
                    } else {
                        activity.busy = false;
                        activity.progressBar.setVisibility(8);
                        activity.titleView.setText(activity.getString(R.string.l10n_update_available));
                        String message = activity.getString(R.string.l10n_version_1_s_of_2_s_is_available,
                                activity.updateInfo.versionName, activity.getString(R.string.app_name));
                        if (activity.isUpdateRequired()) {
                            message = v2.a_2.p(message, " ")
                                    .append(activity.getString(R.string.l10n_please_update_to_continue_using_the_app))
                                    .toString();
                        }
                        boolean empty = activity.updateInfo.releaseNotes.trim().isEmpty();
                        activity.releaseNotesLabel.setVisibility(!empty ? 0 : 8);
                        activity.releaseNotesView.setVisibility(!empty ? 0 : 8);
                        activity.releaseNotesView.setText(activity.updateInfo.releaseNotes);
                        String text = note != null ? message + "\n\n" + note : message;
                        activity.messageView.setText(text);
                        activity.updateButton.setText(activity.getString(R.string.l10n_update_now));
                        activity.updateButton.setEnabled(true);
                        activity.updateButton.setVisibility(0);
                        activity.cancelButton.setVisibility(8);
                        activity.laterButton.setVisibility(activity.isUpdateRequired() ? 8 : 0);
                        activity.installButton.setVisibility(8);
                        activity.updateButton.requestFocus();
                    }
                }
                return;
            }
            case 5: {
                AudioTrack track = (AudioTrack) first;
                f3.p listener = (f3.p) second;
                Handler handler = (Handler) third;
                o0.k_2 config = (o0.k_2) fourth;
                try {
                    track.flush();
                    track.release();
                } finally {
                    // The callback is posted only if the handler's thread is still alive, so it is
                    // not posted to a dead looper.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new ja.s_2(24, listener, config));
                    }
                    synchronized (o0.b0_2.o0_3) {
                        // Reference counted: the last release shuts down the shared executor and
                        // clears it.
                        if (--o0.b0_2.q0 == 0) {
                            o0.b0_2.p0.shutdown();
                            o0.b0_2.p0 = null;
                        }
                    }
                }
                return;
            }
            case 6: {
                q3.a_2 scheduler = (q3.a_2) first;
                l3.j_2 transportContext = (l3.j_2) second;
                String backendName = transportContext.a;
                i3.f_2 callback = (i3.f_2) third;
                l3.i_2 event = (l3.i_2) fourth;
                Logger logger = q3.a_2.f;
                try {
                    m3.e_2 backend = scheduler.c.a(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.d(new IllegalArgumentException(message));
                    } else {
                        l3.i_2 decorated = ((j3.b_2) backend).a(event);
                        t3.c_2 guard = scheduler.e;
                        b1.l0_2 work = new b1.l0_2(scheduler, transportContext, decorated, 4);
                        ((s3.j_2) guard).k(work);
                        // Success is reported once the work is handed over, not when it finishes.
                        callback.d(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.d(e);
                }
                return;
            }
            case 7: {
                Context context = (Context) first;
                Recording recording = (Recording) second;
                RecordingStore store = (RecordingStore) third;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) fourth;
                try {
                    // Wait up to 8 seconds for the previous capture to end.
                    long deadline = SystemClock.elapsedRealtime() + 8000L;
                    // Polls every 100 ms; after 8 s with a capture still running, the recording is
                    // marked failed.
                    while (DvrService.current != null && SystemClock.elapsedRealtime() < deadline) {
                        Thread.sleep(100L);
                    }
                    if (DvrService.current != null) {
                        throw new IllegalStateException();
                    }
                    DvrService.startCapture(context, recording.url, recording.channel, recording.endAt,
                            recording.id, false);
                } catch (Exception e) {
                    recording.status = "failed";
                    recording.statusMessage = "The previous capture could not finish in time.";
                    try {
                        store.save(recording);
                    } catch (Exception ignored) {
                    }
                } finally {
                    // The broadcast's pending result is always finished, on success or failure.
                    pendingResult.finish();
                }
                return;
            }
            case 8: {
                Context context = (Context) first;
                Handler handler = (Handler) second;
                BackgroundTask timeoutTask = (BackgroundTask) third;
                x4.v_2 result = (x4.v_2) fourth;
                long start = SystemClock.elapsedRealtime();
                LibVLC vlc = null;
                boolean ready = false;
                try {
                    // Builds the font cache once with a temporary LibVLC unless a shared instance already exists.
                    if (LiveVlcPlayer.sharedLibVlc() == null) {
                        vlc = new LibVLC(context,
                                new ArrayList(Arrays.asList(new String[]{"--no-video-title-show", "--no-audio"})));
                        // With a shared instance present nothing is built and ready stays false.
                        ready = vlc.buildFontCache();
                    }
                } catch (RuntimeException | LinkageError e) {
                    Log.w("FenreRenLiveWarmup",
                            "Font preparation failed: ".concat(e.getClass().getSimpleName()));
                    ready = false;
                } finally {
                    if (vlc != null) {
                        try {
                            vlc.release();
                        } catch (RuntimeException ignored) {
                        }
                    }
                    Log.i("FenreRenLiveWarmup",
                            "font_cache_ready=" + ready + " elapsedMs="
                            + (SystemClock.elapsedRealtime() - start));
                    // Removes the timeout task before reporting, so the result is delivered once
                    // from here.
                    handler.removeCallbacks(timeoutTask);
                    result.m(ready);
                }
                return;
            }
            case 9: {
                TextView dateButton = (Button) first;
                Calendar value = (Calendar) second;
                Calendar start = (Calendar) third;
                TextView timeButton = (Button) fourth;
                // Identity check: the label says Starts only when value is the start Calendar
                // object itself.
                dateButton.setText(new StringBuilder().append(value == start ? "Starts " : "Ends ")
                        .append(DateFormat.getDateInstance().format(value.getTime())).toString());
                timeButton.setText(DateFormat.getTimeInstance(3).format(value.getTime()));
                return;
            }
            case 10:
                applyBitmap();
                return;
            case 11:
                MainActivity.refreshKindDialog((MainActivity) first, (TextView) second, (ContentKind) third,
                        (AlertDialog) fourth);
                return;
            default: {
                i2.g_2 holder = (i2.g_2) first;
                String id = (String) second;
                DownloadRowView row = (DownloadRowView) third;
                String message = (String) fourth;
                MainActivity activity = (MainActivity) holder.i;
                // The pending entry is removed before the row refresh so the row shows the stored
                // download state.
                MainActivity.pendingDownloads(activity).remove(id);
                row.setDownload(MediaDownloads.find(activity, id));
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    a.a_2.k(activity, message, 1).show();
                }
                return;
            }
        }
    }
}
