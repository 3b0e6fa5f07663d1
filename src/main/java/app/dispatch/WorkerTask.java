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
import android.widget.Toast;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.cct.CctTransportBackend;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.posthog.android.replay.PostHogReplayIntegration;
import kotlin.jvm.internal.Ref;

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

import media.ContentKind;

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
                PostHogReplayIntegration.k((View) first, (PostHogReplayIntegration) second, (Ref.ObjectRef) third, (ArrayList) fourth);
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
                UserMetadata crashContext = (UserMetadata) first;
                String sessionId = (String) second;
                Map keys = (Map) third;
                List rollouts = (List) fourth;
                MetaDataStore store = (MetaDataStore) crashContext.metaDataStore;
                AtomicMarkableReference userId = (AtomicMarkableReference) crashContext.userId;
                if ((String) userId.getReference() != null) {
                    store.writeUserData(sessionId, (String) userId.getReference());
                }
                if (!keys.isEmpty()) {
                    store.writeKeyData(sessionId, keys, false);
                }
                if (!rollouts.isEmpty()) {
                    File file = store.fileStore.getSessionFile(sessionId, "rollouts-state");
                    // This branch cannot be reached, as the list was checked non-empty just above.
                    if (rollouts.isEmpty()) {
                        MetaDataStore.safeDeleteRolloutsStateFile(file, "Rollout state is empty for session: " + sessionId);
                    } else {
                        BufferedWriter writer = null;
                        try {
                            String json = MetaDataStore.rolloutsStateToJson(rollouts);
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                                    MetaDataStore.UTF_8));
                            writer.write(json);
                            writer.flush();
                        } catch (Exception e) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e);
                            // On a write failure the file is passed to f so a partial state file
                            // is not left.
                            MetaDataStore.safeDeleteRolloutsStateFile(file);
                        } finally {
                            CommonUtils.closeOrLog(writer, "Failed to close rollouts state file.");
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
                    activity.checking = false;
                    activity.apkFile = file;
                    if (error != null) {
                        activity.showDownloadError(error);
                    } else if (file != null) {
                        activity.logFlowEvent("update_cache_restored", "verified", null);
                        activity.showReadyToInstall(note);
                    } else {
                        activity.checking = false;
                        activity.progressBar.setVisibility(8);
                        activity.titleView.setText(activity.getString(R.string.l10n_update_available));
                        String message = activity.getString(R.string.l10n_version_1_s_of_2_s_is_available,
                                activity.policy.latestVersionName, activity.getString(R.string.app_name));
                        if (activity.isForced()) {
                            message = message + " "
                                    + activity.getString(R.string.l10n_please_update_to_continue_using_the_app);
                        }
                        boolean empty = activity.policy.releaseNotes.trim().isEmpty();
                        activity.releaseNotesLabel.setVisibility(!empty ? 0 : 8);
                        activity.releaseNotesView.setVisibility(!empty ? 0 : 8);
                        activity.releaseNotesView.setText(activity.policy.releaseNotes);
                        String text = note != null ? message + "\n\n" + note : message;
                        activity.statusView.setText(text);
                        activity.updateButton.setText(activity.getString(R.string.l10n_update_now));
                        activity.updateButton.setEnabled(true);
                        activity.updateButton.setVisibility(0);
                        activity.cancelButton.setVisibility(8);
                        activity.laterButton.setVisibility(activity.isForced() ? 8 : 0);
                        activity.installButton.setVisibility(8);
                        activity.updateButton.requestFocus();
                    }
                }
                return;
            }
            case 5: {
                AudioTrack track = (AudioTrack) first;
                AudioSink.Listener listener = (AudioSink.Listener) second;
                Handler handler = (Handler) third;
                AudioSink.AudioTrackConfig config = (AudioSink.AudioTrackConfig) fourth;
                try {
                    track.flush();
                    track.release();
                } finally {
                    // The callback is posted only if the handler's thread is still alive, so it is
                    // not posted to a dead looper.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(() -> listener.onAudioTrackReleased(config));
                    }
                    // DefaultAudioSink's release lock, count and executor are private (no public
                    // equivalent): this branch compiles only as part of DefaultAudioSink.
                    // Reference counted: the last release shuts down the shared executor and
                    // clears it.
                    throw new UnsupportedOperationException("library internal: DefaultAudioSink's release executor is not public in Media3 1.8.0");
                }
            }
            case 6: {
                DefaultScheduler scheduler = (DefaultScheduler) first;
                TransportContext transportContext = (TransportContext) second;
                String backendName = transportContext.getBackendName();
                TransportScheduleCallback callback = (TransportScheduleCallback) third;
                EventInternal event = (EventInternal) fourth;
                Logger logger = DefaultScheduler.LOGGER;
                try {
                    TransportBackend backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        callback.onSchedule(new IllegalArgumentException(message));
                    } else {
                        EventInternal decorated = ((CctTransportBackend) backend).decorate(event);
                        SynchronizationGuard guard = scheduler.guard;
                        SynchronizationGuard.CriticalSection work = () -> {
                            scheduler.eventStore.persist(transportContext, decorated);
                            scheduler.workScheduler.schedule(transportContext, 1);
                            return null;
                        };
                        ((SQLiteEventStore) guard).runCriticalSection(work);
                        // Success is reported once the work is handed over, not when it finishes.
                        callback.onSchedule(null);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    callback.onSchedule(e);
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
                    while (DvrService.instance != null && SystemClock.elapsedRealtime() < deadline) {
                        Thread.sleep(100L);
                    }
                    if (DvrService.instance != null) {
                        throw new IllegalStateException();
                    }
                    DvrService.launch(context, recording.key, recording.name, recording.group,
                            recording.id, false);
                } catch (Exception e) {
                    recording.state = "failed";
                    recording.detail = "The previous capture could not finish in time.";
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
                SettableFuture result = (SettableFuture) fourth;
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
                    result.set(ready);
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
                app.bootstrap.DownloadPrepareListener holder = (app.bootstrap.DownloadPrepareListener) first;
                String id = (String) second;
                DownloadRowView row = (DownloadRowView) third;
                String message = (String) fourth;
                MainActivity activity = (MainActivity) holder.activity;
                // The pending entry is removed before the row refresh so the row shows the stored
                // download state.
                MainActivity.pendingDownloads(activity).remove(id);
                row.setDownload(MediaDownloads.findDownload(activity, id));
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, message, 1).show();
                }
                return;
            }
        }
    }
}
