/*
 * Runs one of many small background jobs, chosen by an integer id fixed at construction, so a
 * single Runnable type can be handed to executors and callbacks. The jobs act on static state
 * owned by other classes: WebView warm-up readiness, onboarding install tracking and its event
 * database, proxy attestation credentials, playback routes, pending typefaces and a queued
 * analytics pipeline. Some jobs chain by building another TaskRunner: id 4 queues id 5 on the
 * onboarding executor, and id 11 passes id 12 as the completion runnable for clearing the proxy
 * override. Both transport-bridge constructors ignore their arguments and only select id 0 or 1.
 */
package drataren;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravemex.protobuf.StringUtils;

import app.control.AnalyticsEvent;
import app.control.AnalyticsQueue;
import com.google.firebase.FirebaseOptions;
import storage.DatabaseHelper;
import device.TvUtils;
import eventstore.TransportBridge;
import executor.Callback;
import app.foreground.RecoveryExecutor;
import app.language.AppLanguage;
import onboarding.Onboarding;
import app.proxy.PlaybackController;
import app.proxy.ProxyAttestor;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyFailureException;
import app.proxy.VodSession;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewStartUpConfig;

import tv.fenreren.android.livetv.DvrPlayerActivity;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.ui.PlayerTask;
import tv.fenreren.android.ui.ThemeUtils;
import tv.fenreren.android.ui.WebViewWarmup;

import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public final class TaskRunner implements Runnable {
    public final int taskId;

    public TaskRunner(TransportBridge transportBridge) {
        this.taskId = 0;
    }

    public TaskRunner(TransportBridge transportBridge, WebViewStartUpConfig runtimeConfig) {
        this.taskId = 1;
    }

    /**
     * Any int is accepted; an id with no case of its own, including a negative one, runs the
     * analytics flush in the default branch.
     */
    public TaskRunner(int i) {
        this.taskId = i;
    }

    @Override
    public final void run() {
        int id = taskId;
        switch (id) {
            case 0:
                WebViewWarmup.notifyReady(true);
                return;
            case 1:
                WebViewWarmup.notifyReady(true);
                return;
            case 2:
                // Priority 10 is THREAD_PRIORITY_BACKGROUND, which lowers this thread before the
                // pending language load runs.
                android.os.Process.setThreadPriority(10);
                AppLanguage.pendingLoad.run();
                return;
            case 3:
                try {
                    // Mode 0 is MODE_PRIVATE.
                    Onboarding.prefs = Onboarding.appContext.getSharedPreferences("onboarding_trace_v1", 0);
                    String string = Onboarding.prefs.getString("install_id", null);
                    Onboarding.installId = string;
                    // The install id and cohort are written only once; later runs reuse the stored
                    // values.
                    if (string == null) {
                        Onboarding.installId = UUID.randomUUID().toString();
                        boolean newInstall = false;
                        try {
                            PackageInfo packageInfo = Onboarding.appContext.getPackageManager().getPackageInfo(Onboarding.appContext.getPackageName(), 0);
                            // Counts as a new install when the first-install and last-update times
                            // are under 2,000 ms apart and no language has been chosen yet. For
                            // example, times of 1000 and 2500 differ by 1500, which qualifies.
                            if (Math.abs(packageInfo.firstInstallTime - packageInfo.lastUpdateTime) < 2000L
                                    && !AppLanguage.isLanguageSelected(Onboarding.appContext)) {
                                newInstall = true;
                            }
                        } catch (Exception e) {
                        }
                        // commit() writes synchronously, so the id and cohort are stored before
                        // the cohort is read back below. A failed package lookup leaves the cohort
                        // as existing_install.
                        Onboarding.prefs.edit().putString("install_id", Onboarding.installId).putString("cohort", newInstall ? "new_install" : "existing_install").commit();
                    }
                    Onboarding.cohort = Onboarding.prefs.getString("cohort", "existing_install");
                    String referrer = StringUtils.getCampaign(Onboarding.appContext);
                    // An empty campaign is recorded as organic.
                    Onboarding.campaign = referrer.isEmpty() ? "organic" : referrer;
                    DatabaseHelper eventDb = new DatabaseHelper(Onboarding.appContext, "onboarding-events.db", null, 1);
                    eventDb.setWriteAheadLoggingEnabled(true);
                    Onboarding.database = eventDb;
                    return;
                } catch (Exception e) {
                    return;
                }
            case 4:
                // compareAndSet lets only one flush be queued or running at a time; a call made
                // while sending is true does nothing.
                if (Onboarding.sending.compareAndSet(false, true)) {
                    Onboarding.executor.execute(new TaskRunner(5));
                    return;
                }
                return;
            case 5:
                try {
                    Onboarding.flushEvents();
                    return;
                } finally {
                    // The flag is cleared even if flushEvents throws, so a later id 4 can start
                    // another flush.
                    Onboarding.sending.set(false);
                }
            case 6:
                ProxyAttestor.scheduleAttestation(false);
                return;
            case 7:
                synchronized (ProxyAttestor.class) {
                    // Clears the stored password only when no proxy is held and no expiry is set,
                    // under the same class lock that id 8 uses when it wipes these fields.
                    if (ProxyAttestor.proxy == null && ProxyAttestor.expiresAt == 0L) {
                        ProxyAttestor.prefs.edit().remove("password").putLong("expires", 0L).apply();
                    }
                }
                return;
            case 8:
                try {
                    ProxyAttestor.attest();
                } catch (ProxyFailureException e) {
                    // Reasons containing rejected, revoked, too_low or unlocked, or exactly one of
                    // the four listed codes, count as permanent: the in-memory and stored
                    // credentials are wiped.
                    boolean matches = e.reason.matches(".*(?:rejected|revoked|too_low|unlocked).*|unknown_package|proof_invalid|proof_malformed|challenge_mismatch");
                    if (matches) {
                        synchronized (ProxyAttestor.class) {
                            ProxyAttestor.proxy = null;
                            ProxyAttestor.expiresAt = 0L;
                            ProxyAttestor.prefs.edit().remove("password").putLong("expires", 0L).apply();
                        }
                    }
                    // The retry delay is the larger of the exception's own duration and a default
                    // of 86,400,000 ms for permanent reasons or 60,000 ms otherwise. For example,
                    // a 5,000 ms hint with an unmatched reason waits 60,000 ms.
                    ProxyAttestor.deferAttestation(Math.max(e.durationMillis, matches ? 86400000L : 60000L), e.reason);
                    return;
                } catch (GeneralSecurityException | ProviderException e) {
                    // Keystore errors retry after a day, and any other exception retries after
                    // 300,000 ms.
                    ProxyAttestor.deferAttestation(86400000L, "keystore_unavailable");
                    return;
                } catch (Exception e) {
                    ProxyAttestor.deferAttestation(300000L, "transport_or_response");
                    return;
                } finally {
                    // Clearing inProgress on every exit lets a later attestation start.
                    ProxyAttestor.inProgress.set(false);
                }
                return;
            case 9:
                ProxyCatalogue.fetchCatalogue();
                return;
            case 10:
                // Iterates over a copy, so the loop is not affected if the instance list changes
                // while players reload.
                for (PlaybackController playbackController : new ArrayList<PlaybackController>(PlaybackController.instances)) {
                    if (!playbackController.released) {
                        VodSession vodSession = playbackController.routeState;
                        // Closes the old route session and bumps its generation under that
                        // session's lock, then swaps in a fresh session for the same source.
                        synchronized (vodSession) {
                            vodSession.closed = true;
                            vodSession.generation++;
                        }
                        playbackController.routeState = new VodSession(playbackController.sourceId);
                        playbackController.restarting = false;
                        playbackController.loadReason = "user_settings";
                        playbackController.recoveryReason = "proxy_setting_changed";
                        // The reset hook takes precedence. Without one, the player reloads its
                        // last URL and headers, and a player with neither keeps only the new
                        // session.
                        PlayerTask playerTask = playbackController.onReset;
                        if (playerTask != null) {
                            playerTask.run();
                        } else if (playbackController.currentUrl != null) {
                            playbackController.load(playbackController.currentUrl, playbackController.requestHeaders);
                        }
                    }
                }
                return;
            case 11:
                // The override is cleared only when no player is current. Otherwise, or if getting
                // the controller or the clear throws, the next pending playback runs at once.
                if (PlaybackController.current == null) {
                    try {
                        ProxyController runtimeConfig = FeatureChecks.defaultConfig();
                        Callback callback = new Callback(1);
                        // Id 12 becomes the completion runnable, so the next pending playback also
                        // starts after a successful clear.
                        TaskRunner runnable = new TaskRunner(12);
                        // The controller throws when the WebView lacks PROXY_OVERRIDE; it fetches
                        // the provider's proxy controller lazily once and caches it.
                        runtimeConfig.clearProxyOverride(callback, runnable);
                        return;
                    } catch (Exception e) {
                        PlaybackController.runNextPending();
                        return;
                    }
                }
                PlaybackController.runNextPending();
                return;
            case 12:
                PlaybackController.runNextPending();
                return;
            case 13:
                // Reading the field initializes the executor's class.
                ThreadPoolExecutor executor = RecoveryExecutor.executor;
                return;
            case 14:
                // The alarm receiver's upload-finished callback has nothing to do.
                return;
            case 15:
                return;
            case 16:
                DvrPlayerActivity.onCompatibilityStarted();
                return;
            case 17:
                LiveVlcPlayer.releaseEngine();
                return;
            case 18:
            // Ids 18 to 20 report warm-up as not ready, unlike ids 0 and 1.
            case 19:
            case 20:
                WebViewWarmup.notifyReady(false);
                return;
            case 21:
                WeakHashMap<TextView, Boolean> weakHashMap = ThemeUtils.boldStateByView;
                // Applies each recorded bold or regular choice under the map's lock, skipping null
                // keys, then clears the map so every pending view is updated only once.
                synchronized (weakHashMap) {
                    for (Map.Entry<TextView, Boolean> entry : weakHashMap.entrySet()) {
                        TextView key = entry.getKey();
                        if (key != null) {
                            key.setTypeface(entry.getValue().booleanValue() ? ThemeUtils.boldTypeface : ThemeUtils.regularTypeface);
                        }
                    }
                    ThemeUtils.boldStateByView.clear();
                }
                return;
            default:
                // Becomes true only when the queue drains without an error.
                boolean delivered = false;
                try {
                    Application application;
                    synchronized (AnalyticsQueue.lock) {
                        application = AnalyticsQueue.appContext;
                    }
                    // Analytics is set up lazily. Missing configuration throws
                    // IllegalStateException, which the catch below treats as a failed delivery and
                    // which leaves analytics null for the next try.
                    if (AnalyticsQueue.analytics == null) {
                        if (FirebaseOptions.fromResource(application) == null) {
                            throw new IllegalStateException("Firebase configuration unavailable");
                        }
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(application);
                        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
                        firebaseAnalytics.setUserProperty("device_type", TvUtils.isTvDevice(application) ? "tv" : "phone_tablet");
                        AnalyticsQueue.analytics = firebaseAnalytics;
                    }
                    while (true) {
                        AnalyticsEvent analyticsEvent;
                        synchronized (AnalyticsQueue.lock) {
                            // Each event is peeked, logged and only then removed, so an event
                            // whose logging throws stays at the head for the next attempt. The
                            // lock is not held while logging.
                            analyticsEvent = (AnalyticsEvent) AnalyticsQueue.queue.peek();
                        }
                        if (analyticsEvent == null) {
                            delivered = true;
                            break;
                        }
                        FirebaseAnalytics analytics = AnalyticsQueue.analytics;
                        String str = analyticsEvent.name;
                        Bundle bundle = analyticsEvent.params;
                        analytics.logEvent(str, bundle);
                        synchronized (AnalyticsQueue.lock) {
                            AnalyticsQueue.queue.remove();
                        }
                    }
                } catch (RuntimeException | LinkageError e) {
                    Log.w("AppAnalytics", "Delivery deferred", e);
                } finally {
                    boolean empty;
                    synchronized (AnalyticsQueue.lock) {
                        // The delivering flag is cleared and the queue checked in one locked step,
                        // so an event added at the same moment is either seen here or finds
                        // delivering already false.
                        AnalyticsQueue.delivering = false;
                        empty = AnalyticsQueue.queue.isEmpty();
                    }
                    if (!empty) {
                        // Flush again right away after a full drain, later after a failure.
                        AnalyticsQueue.scheduleFlush(delivered ? 0L : 30000L);
                    }
                }
                return;
        }
    }
}
