/*
 * Packs a target object, two object arguments and an int into one Runnable and, when run, casts
 * them as the branch chosen by id requires and performs that deferred step. Most branches compare
 * number with a generation, request id or attempt counter kept on the target, and drop the work
 * when it is stale or the target is destroyed, released or closed. Branch 0 does its network fetch
 * on whatever thread runs the task and hands the outcome back through the activity's main handler
 * as a new task. Id 10, and any other id outside 0 to 9, reaches the default branch, which
 * forwards a scroll event to MainActivity.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.internal.measurement.j4_2;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.common.util.concurrent.SettableFuture;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.ActionRunnable;
import tv.fenreren.android.livetv.BitmapDispatch;
import tv.fenreren.android.livetv.BlackScreenDetector;
import tv.fenreren.android.livetv.CategoryGroups;
import tv.fenreren.android.livetv.ChannelIndex;
import tv.fenreren.android.livetv.FrameGrabber;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.LiveTvTask2;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.DownloadItem;
import tv.fenreren.android.ui.NativeSubtitleController;
import tv.fenreren.android.ui.PlayerDiagnosticsBridge;
import tv.fenreren.android.ui.RefreshTask;

import app.diagnostics.UiCallbackTask;
import app.proxy.CatalogueDownloader;
import app.proxy.HttpFetch;
import graphics.BitmapIconFactory;
import http.FetchCallback;
import tasks.CheckLeaseTask;

/**
 * Runs one of several deferred callbacks, selected by {@link #id}, with the captured arguments.
 */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run; each branch casts target, first and second to the types it
     * expects, so an id paired with the wrong arguments fails with a ClassCastException.
     */
    public final int id;
    public final Object target;
    public final Object first;
    public final Object second;
    /**
     * Carries the branch's int argument: an attempt index, a generation or request id compared
     * against the target, or a scroll offset.
     */
    public final int number;

    /**
     * The three generic constructors differ only in parameter order; the second types its last
     * object as a Runnable, which branch 2 reads from second.
     */
    public DispatchTask(Object target, int number, Object first, Object second, int id) {
        this.id = id;
        this.target = target;
        this.number = number;
        this.first = first;
        this.second = second;
    }

    public DispatchTask(Object target, Object first, int number, Runnable second, int id) {
        this.id = id;
        this.target = target;
        this.first = first;
        this.number = number;
        this.second = second;
    }

    public DispatchTask(Object target, Object first, Object second, int number, int id) {
        this.id = id;
        this.target = target;
        this.first = first;
        this.second = second;
        this.number = number;
    }

    /**
     * Sets id 10, which no case matches, so run takes the default branch; the title goes into
     * first and the ScrollView into second.
     */
    public DispatchTask(MainActivity activity, ScrollView scroll, int scrollY, String baseTitle) {
        this.id = 10;
        this.target = activity;
        this.second = scroll;
        this.number = scrollY;
        this.first = baseTitle;
    }

    /**
     * Builds a branch 1 task; run hands the string unchanged to loadSportImage together with
     * attemptIndex + 1.
     */
    public DispatchTask(SportsActivity activity, LogoImageView view, String sport, int attemptIndex) {
        this.id = 1;
        this.target = activity;
        this.second = view;
        this.first = sport;
        this.number = attemptIndex;
    }

    @Override
    public void run() {
        switch (id) {
            // Fetches the day's events with a 20000 ms limit, parses the body as JSON and posts a
            // CheckLeaseTask to the main handler; any exception, including a body that is not
            // JSON, posts a UiCallbackTask instead, and both carry attemptIndex.
            case 0: {
                SportsActivity self = (SportsActivity) target;
                String date = (String) first;
                String timezone = (String) second;
                int attemptIndex = number;
                Handler handler = self.mainHandler;
                try {
                    // Only the timezone is URL-encoded; date is appended as given, so it must
                    // already be valid inside a query string.
                    String targetUrl = "https://sports.example/live-tv/api/v1/sports/events?date=" + date + "&timezone=" + URLEncoder.encode(timezone, "UTF-8");
                    String responseBody = HttpFetch.fetch(targetUrl, "live-tv", new FetchCallback(20), 20000L);
                    JSONObject json = new JSONObject(responseBody);
                    handler.post(new CheckLeaseTask(attemptIndex, 1, self, json));
                } catch (Exception e) {
                    handler.post(new UiCallbackTask(attemptIndex, 3, self));
                }
                break;
            }
            case 1: {
                SportsActivity self = (SportsActivity) target;
                LogoImageView imageView = (LogoImageView) second;
                String url = (String) first;
                int attemptIndex = number;
                // Stops once the activity is destroyed, the view has left the window or an image
                // has already been set; otherwise loads again with the attempt index one higher,
                // so each pass counts up from the last.
                if (self.destroyed || !imageView.isAttachedToWindow() || imageView.getDrawable() != null) {
                    break;
                }

                self.loadSportImage(imageView, url, attemptIndex + 1);
                break;
            }
            case 2: {
                Uploader self = (Uploader) target;
                TransportContext request = (TransportContext) first;
                int generation = number;
                Runnable runnable = (Runnable) second;
                // The Runnable in second runs in finally, whether the work succeeded, was
                // rescheduled or threw.
                SynchronizationGuard holder = self.guard;

                try {
                    EventStore events = self.eventStore;
                    // The event store is cleaned up inside the guard's critical section before
                    // connectivity is checked.
                    holder.runCriticalSection(events::cleanUp);
                    // getActiveNetworkInfo returns null when no network is active, which counts as
                    // not connected.
                    NetworkInfo networkInfo = ((ConnectivityManager) self.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    boolean isConnected = networkInfo != null && networkInfo.isConnected();

                    if (isConnected) {
                        self.logAndUpdateState(request, generation);
                    } else {
                        holder.runCriticalSection(new CatalogueDownloader(self, request, generation));
                    }
                } catch (SynchronizationException e) {
                    // If the guard fails, the same request goes back to the work scheduler with
                    // the generation raised by one, so 2 becomes 3.
                    self.workScheduler.schedule(request, generation + 1, false);
                } finally {
                    runnable.run();
                }
                break;
            }
            case 3: {
                BlackScreenDetector self = (BlackScreenDetector) target;
                View playerView = (View) first;
                ActionRunnable onBlackDetected = (ActionRunnable) second;
                int currentGeneration = number;
                Handler handler = self.handler;

                // A newer check has started on the detector since this task was posted, so this
                // one ends without posting anything.
                if (currentGeneration != self.generation) {
                    break;
                }

                long nowMs = SystemClock.elapsedRealtime();
                // More than 30000 ms since lastCheckMs resets the detector instead of sampling;
                // with lastCheckMs at 10000 and now at 40001 the gap is 30001, so the reset runs.
                if (nowMs - self.lastCheckMs > 30000L) {
                    self.reset();
                    break;
                }

                // While checks are disabled the dark streak is cleared and the pending check is
                // posted again one second later, so sampling resumes on its own once checks are
                // enabled.
                if (!self.enabledCheck.getAsBoolean()) {
                    self.darkStartMs = 0L;
                    self.darkFrameCount = 0;
                    handler.postDelayed(self.pendingCheck, 1000L);
                    break;
                }

                // A 48 by 27 ARGB_8888 bitmap, 1296 pixels, receives the sample; each path below
                // ends either in a copy call whose BitmapDispatch callback carries this bitmap or
                // in a direct checkFrame call with false.
                Bitmap bitmap = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
                // TextureView content is copied only on API 26 and above; on older versions, or
                // when the copy call throws a RuntimeException, checkFrame is called with false.
                if (playerView instanceof TextureView && ((TextureView) playerView).isAvailable()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        try {
                            BitmapIconFactory.copy(playerView, bitmap, new BitmapDispatch(self, bitmap, onBlackDetected, currentGeneration, 0), handler);
                        } catch (RuntimeException e) {
                            self.checkFrame(bitmap, false, onBlackDetected, currentGeneration);
                        }
                    } else {
                        self.checkFrame(bitmap, false, onBlackDetected, currentGeneration);
                    }
                } else if (Build.VERSION.SDK_INT < 24 || !(playerView instanceof SurfaceView) || !((SurfaceView) playerView).getHolder().getSurface().isValid()) {
                    self.checkFrame(bitmap, false, onBlackDetected, currentGeneration);
                } else {
                    try {
                        // This path passes 1 as BitmapDispatch's last argument where the
                        // TextureView path passes 0, and a RuntimeException again falls back to
                        // checkFrame with false.
                        j4_2.a((SurfaceView) playerView, bitmap, new BitmapDispatch(self, bitmap, onBlackDetected, currentGeneration, 1), handler);
                    } catch (RuntimeException e) {
                        self.checkFrame(bitmap, false, onBlackDetected, currentGeneration);
                    }
                }
                break;
            }
            case 4: {
                LiveVlcPlayer self = (LiveVlcPlayer) target;
                int generation = number;
                Runnable runnable = (Runnable) first;
                SettableFuture warmupFuture = (SettableFuture) second;

                try {
                    // The action runs only while the player is not released and no newer playback
                    // generation has begun; warmupFuture is completed with null even when the
                    // action is skipped, so waiters are released, and receives the throwable if
                    // the action throws.
                    if (!self.released && generation == self.playbackGeneration) {
                        runnable.run();
                    }
                    warmupFuture.set(null);
                } catch (Throwable e) {
                    warmupFuture.setException(e);
                }
                break;
            }
            case 5: {
                LiveTvActivity activity = (LiveTvActivity) target;
                int variantSwitchCount = number;
                CategoryGroups groups = (CategoryGroups) first;
                ChannelIndex index = (ChannelIndex) second;
                // Passes the captured catalogue state and the switch count straight to
                // LiveTvActivity.invokeRestoreCatalog; branch 6 does the same for a channel list
                // through invokeRestoreChannels.
                LiveTvActivity.invokeRestoreCatalog(activity, variantSwitchCount, groups, index);
                break;
            }
            case 6: {
                LiveTvActivity activity = (LiveTvActivity) target;
                int variantSwitchCount = number;
                List channels = (List) first;
                ChannelIndex selectedChannel = (ChannelIndex) second;
                LiveTvActivity.invokeRestoreChannels(activity, variantSwitchCount, channels, selectedChannel);
                break;
            }
            case 7: {
                FrameGrabber self = (FrameGrabber) target;
                boolean[] completed = (boolean[]) first;
                int expectedRequestCount = number;
                LiveTvTask2 extractionTask = (LiveTvTask2) second;

                // Runs the task at most once, and only if no newer request was made meanwhile.
                if (!completed[0]) {
                    completed[0] = true;
                    // requestCount is raised before the task runs, so any other callback still
                    // holding the old count no longer matches.
                    if (expectedRequestCount == self.requestCount) {
                        self.requestCount++;
                        extractionTask.run();
                    }
                }
                break;
            }
            case 8: {
                PlayerDiagnosticsBridge self = (PlayerDiagnosticsBridge) target;
                int generation = number;
                String event = (String) first;
                Uri uri = (Uri) second;

                // Forwards the event and the URI as a string to secondaryCallback only while the
                // bridge is alive and the generation still matches; uri must not be null here,
                // since toString is called on it.
                if (!self.destroyed && generation == self.generation) {
                    self.secondaryCallback.accept(event, uri.toString());
                }
                break;
            }
            case 9: {
                NativeSubtitleController self = (NativeSubtitleController) target;
                int requestId = number;
                Exception error = (Exception) first;
                DownloadItem item = (DownloadItem) second;

                // Only while the controller is open and requestId has not been replaced by a newer
                // request, the failure is reported as a download event and an error dialog is
                // shown whose retry action is a RefreshTask for the same item.
                if (!self.closed && requestId == self.requestId) {
                    self.reportEvent("download", error, 0);
                    self.showErrorDialog(error, new RefreshTask(self, item, 1));
                }
                break;
            }
            default: {
                // Reached for id 10 from the ScrollView constructor and for any other id outside 0
                // to 9; the activity, scroll view, offset and title are passed on to
                // MainActivity.onDetailsScrolled.
                MainActivity activity = (MainActivity) target;
                ScrollView scroll = (ScrollView) second;
                int ordinal = number;
                String baseTitle = (String) first;
                MainActivity.onDetailsScrolled(activity, scroll, ordinal, baseTitle);
                break;
            }
        }
    }
}
