/*
 * Carries one deferred action as a Runnable. The kind number chosen at construction picks a branch
 * in run, and receiver, first and second are cast to the types that branch expects, so a wrong
 * kind or argument order fails with ClassCastException only when the task runs. Many branches end
 * by posting follow-up work to a Handler rather than finishing inline. The poster and
 * update-download branches hand their results to WorkerTask, and a failed package install re-posts
 * this class with kind 17. The three references are final, so each instance performs exactly the
 * one action it was built for.
 */
package app.dispatch;

import androidx.media3.common.MediaItem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import app.bootstrap.DownloadRequest;
import app.bootstrap.DownloadRequestBuilder;
import app.bootstrap.DownloadSource;
import app.bootstrap.HlsPlaylistDataSource;
import app.bootstrap.IdentityResolver;
import app.bootstrap.QualityOption;
import app.bootstrap.RateLimitException;
import app.bootstrap.StreamResolver;
import app.catalog.PlaybackApi;
import app.check.InsetsPaddingListener;
import app.diagnostics.DiagnosticsManager;
import app.diagnostics.NetworkCallbackRelay;
import app.diagnostics.NetworkCheckTask;
import app.diagnostics.NetworkDiagnostics;
import app.foreground.Checks;
import app.foreground.NetworkWatcher;
import app.language.AppLanguage;
import app.playback.HistoryEntry;
import app.playback.WatchHistory;
import app.proxy.DownloadRoute;
import app.support.DiagnosticsHelper;
import app.updater.UpdateActivityRunnable;
import app.updater.UpdateDownloader;
import app.updater.UpdatePolicy;
import app.vpn.VpnChannel;
import app.vpn.VpnSession;
import app.vpn.VpnTunnel;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import app.bootstrap.DownloadPrepareCallback;
import app.bootstrap.DownloadPrepareListener;
import app.bootstrap.ResolvedDownload;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpConfig;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.common.CrashlyticsUncaughtExceptionHandler;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.metadata.EventMetadata;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.posthog.android.replay.PostHogReplayIntegration;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.flow.MutableStateFlow;

import com.google.android.gms.internal.measurement.j4_2;

import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import java.util.Objects;

import j7.h1_2;
import j7.m1_2;
import j7.p0_2;
import j7.t0_2;
import j7.u0_2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCObject;

import com.google.common.collect.ImmutableList;

import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;
import tv.fenreren.android.livetv.ChannelList2;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.LiveTvClient;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.livetv.PlaylistCancelTracker;
import tv.fenreren.android.ui.PosterLoader;
import tv.fenreren.android.updates.UpdateActivity;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

// Runs one of several deferred actions; kind selects the action, the other fields hold its arguments.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run: values 0 to 28 have their own case, and any other value,
     * including a negative one, falls to the default branch, which expects a MainActivity
     * receiver.
     */
    public final int kind;
    /**
     * Untyped argument slots; each branch casts them, so a branch's expected types form its
     * calling contract (for kind 7, for example, receiver is a WatchHistory, first is the key and
     * second is the value).
     */
    public final Object receiver;
    public final Object first;
    public final Object second;

    /**
     * Fetches one poster for the key held in first and delivers it to the waiting request list
     * held in second. It checks at the start that this exact list, compared by identity, is still
     * registered and not empty, so a superseded or already served request skips the fetch. The
     * fetch runs with no lock held. Afterwards the check is repeated together with the loader's
     * closed flag, because the loader may have been closed or the list replaced during the fetch.
     * Locks are taken loader first, then pendingRequests; other code holding both must use that
     * order to avoid deadlock.
     */
    private void cacheAndDeliverBitmap() {
        PosterLoader posterLoader=(PosterLoader) this.receiver;
        String str=(String) this.first;
        ArrayList arrayList=(ArrayList) this.second;
        synchronized (posterLoader.pendingRequests) {
            if (posterLoader.pendingRequests.get(str)!=arrayList||arrayList.isEmpty()) {
                return;
            }
        }
        Bitmap bitmap=posterLoader.fetchPoster(str);
        synchronized (posterLoader) {
            synchronized (posterLoader.pendingRequests) {
                if (posterLoader.closed||posterLoader.pendingRequests.get(str)!=arrayList||arrayList.isEmpty()) {
                    // A bitmap that will neither be cached nor delivered has no other owner, so it
                    // is recycled here to free its pixel memory instead of waiting for collection.
                    if (bitmap!=null) {
                        bitmap.recycle();
                    }
                    return;
                }
            }
            if (bitmap!=null) {
                posterLoader.bitmapCache.put(str, bitmap);
            }
            // The list is removed even when the fetch returned null, so failed requests are
            // dropped rather than left pending; only a non-null bitmap is posted to the main
            // handler for delivery.
            List listRemove;
            synchronized (posterLoader.pendingRequests) {
                listRemove=(List) posterLoader.pendingRequests.remove(str);
            }
            if (bitmap!=null&&listRemove!=null) {
                posterLoader.mainHandler.post(new WorkerTask(posterLoader, listRemove, str, bitmap, 10));
            }
        }
    }

    /**
     * Stores the arguments in the same order they are passed.
     */
    public DispatchRunnable(Object receiver, Object first, Object second, int kind) {
        this.kind=kind;
        this.receiver=receiver;
        this.first=first;
        this.second=second;
    }

    /**
     * Because the third parameter is a String, overload resolution picks this constructor whenever
     * that argument is statically a String, and it lands in first while the second argument lands
     * in second. For example, (activity, policy, "tag", 18) stores first = "tag" and second =
     * policy, which is the layout case 18 reads.
     */
    public DispatchRunnable(Object receiver, Object second, String first, int kind) {
        this.kind=kind;
        this.receiver=receiver;
        this.second=second;
        this.first=first;
    }

    /**
     * Fixes kind to 21, the VPN teardown branch. The service argument is not stored; only the
     * tunnel, session and channel are kept for closing.
     */
    public DispatchRunnable(EasyVpnService service, VpnTunnel tunnel, VpnSession session, VpnChannel channel) {
        this.kind=21;
        this.receiver=tunnel;
        this.first=session;
        this.second=channel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The fetching flag is cleared before any other check, so every outcome ends the
                // in-flight state.
                AnnouncementManager announcementManager=(AnnouncementManager) this.receiver;
                String str=(String) this.first;
                JSONArray jSONArray=(JSONArray) this.second;
                announcementManager.fetching=false;
                // The result was fetched for a language that is no longer selected. It is
                // discarded, lastFetchTime is set to -60000 and refreshTask is posted so a fetch
                // runs for the current language.
                if (!str.equals(AppLanguage.getSelectedLanguage(announcementManager.application))) {
                    announcementManager.lastFetchTime=-60000L;
                    announcementManager.mainHandler.post(announcementManager.refreshTask);
                    return;
                } else if (announcementManager.currentActivity==null||announcementManager.currentDialog!=null||jSONArray==null) {
                    return;
                } else {
                    announcementManager.pendingAnnouncements=jSONArray;
                    announcementManager.language=str;
                    announcementManager.showNextPending();
                    return;
                }
            case 1:
                NetworkCallbackRelay relay=(NetworkCallbackRelay) this.receiver;
                Network network=(Network) this.first;
                NetworkCapabilities capabilities=(NetworkCapabilities) this.second;
                NetworkDiagnostics networkDiagnostics=(NetworkDiagnostics) relay.target;
                Handler diagnosticsHandler=networkDiagnostics.handler;
                // Below API 24 the incoming network is not compared; the legacy check is always
                // rescheduled. From API 24 the capabilities are kept only for the network already
                // being tracked, and callbacks for other networks are ignored.
                if (Build.VERSION.SDK_INT<24) {
                    NetworkCheckTask legacyCheck=networkDiagnostics.legacyCheck;
                    // Removing the pending check before posting it again with a 150 ms delay
                    // collapses a burst of callbacks into one check. Three callbacks 50 ms apart,
                    // for instance, lead to a single check 150 ms after the last one.
                    diagnosticsHandler.removeCallbacks(legacyCheck);
                    diagnosticsHandler.postDelayed(legacyCheck, 150L);
                } else if (Objects.equals(network, networkDiagnostics.network)) {
                    networkDiagnostics.capabilities=capabilities;
                    NetworkCheckTask capabilitiesCheck=networkDiagnostics.capabilitiesCheck;
                    diagnosticsHandler.removeCallbacks(capabilitiesCheck);
                    diagnosticsHandler.postDelayed(capabilitiesCheck, 150L);
                }
                return;
            case 2:
                DownloadRequest downloadRequest=(DownloadRequest) this.receiver;
                Context context=(Context) this.first;
                DownloadPrepareListener prepareListener=(DownloadPrepareListener) this.second;
                // A one-element array so the catch block can reach the route once it exists and
                // close it. It stays null when the failure happens before the route is created or
                // when the quality-choice path returns early.
                DownloadRoute[] downloadRouteArr={null};
                try {
                    PlaybackApi.refreshConfig();
                    ResolvedDownload resolved=StreamResolver.resolveRequest(downloadRequest, new b1.c_2(14), new IdentityResolver(context, 0));
                    String preferredLanguage=resolved.audioLanguage;
                    List sources=resolved.sources;
                    // Only the first source decides whether a quality choice is offered and which
                    // headers are used; sources.get(0) throws on an empty list, and the catch
                    // block reports that as a failure.
                    DownloadSource downloadSource=(DownloadSource) sources.get(0);
                    boolean hasChoices=downloadSource.hasQualityChoices();
                    Map headers=downloadSource.headers;
                    if (hasChoices) {
                        ArrayList options=new ArrayList<>();
                        for (DownloadSource source : (List<DownloadSource>) sources) {
                            // One option is built per source. A source with height 720 is labelled
                            // "720p", and a height of 0 or less uses the localized
                            // original-quality string.
                            options.add(new QualityOption(source.height>0?source.height+"p":context.getString(R.string.l10n_original_quality), source.height, 0, -1, -1, -1));
                        }
                        // When a choice exists the listener receives a builder holding the options
                        // and returns before any route or data source is built, so nothing needs
                        // closing on this path.
                        prepareListener.prepared(new DownloadRequestBuilder(null, options, downloadRequest, resolved));
                        return;
                    }
                    DownloadRoute downloadRouteForSession=DownloadRoute.forSession(resolved.sessionId);
                    downloadRouteArr[0]=downloadRouteForSession;
                    Object dataSourceFactory;
                    // An empty session id means a plain HTTP source with cross-protocol redirects
                    // allowed, a 15 s connect timeout and a 55 s read timeout. Any other id routes
                    // requests through the session route's OkHttp client. Both variants send the
                    // first source's headers with every request.
                    if (resolved.sessionId.isEmpty()) {
                        DefaultHttpDataSource.Factory httpFactory=new DefaultHttpDataSource.Factory();
                        dataSourceFactory=httpFactory;
                        httpFactory.setAllowCrossProtocolRedirects(true);
                        httpFactory.setConnectTimeoutMs(15000);
                        httpFactory.setReadTimeoutMs(55000);
                        httpFactory.setDefaultRequestProperties(headers);
                    } else {
                        OkHttpDataSource.Factory clientFactory=new OkHttpDataSource.Factory(downloadRouteForSession.client());
                        dataSourceFactory=clientFactory;
                        clientFactory.setDefaultRequestProperties(headers);
                    }
                    // HLS playlists are fetched through HlsPlaylistDataSource wrapping each
                    // upstream source. All sources made by this factory share the one RetryLimiter
                    // created here, whose blockCount starts at 1.
                    if ("application/x-mpegURL".equals(downloadSource.mimeType)) {
                        Pattern pattern=HlsPlaylistDataSource.URI_ATTRIBUTE;
                        app.bootstrap.RetryLimiter factory=new app.bootstrap.RetryLimiter();
                        factory.blockCount=1L;
                        DataSource.Factory upstreamFactory=(DataSource.Factory) dataSourceFactory;
                        dataSourceFactory=(DataSource.Factory) () -> new HlsPlaylistDataSource(upstreamFactory.createDataSource(), factory);
                    }
                    // The media item's constructors are not public: MediaItem.Builder gives the same
                    // item (default clipping, live configuration, metadata and request metadata).
                    String str3=downloadRequest.key;
                    // getClass() on the key makes a null key throw NullPointerException here,
                    // which the catch block reports as a failure instead of building a media item
                    // without an id.
                    str3.getClass();
                    Uri uri=downloadSource.uri;
                    String str4=downloadSource.mimeType;
                    // Without a URI the media item carries no local configuration; the image duration
                    // stays unset (-9223372036854775807, Long.MIN_VALUE + 1).
                    MediaItem mediaItem=new MediaItem.Builder().setMediaId(str3).setUri(uri).setMimeType(str4).build();
                    TrackSelectionParameters.Builder parametersBuilder=TrackSelectionParameters.DEFAULT.buildUpon();
                    // An empty audio language leaves the default track selection unchanged;
                    // otherwise the resolved language is preferred.
                    if (!preferredLanguage.isEmpty()) {
                        parametersBuilder.setPreferredAudioLanguage(preferredLanguage);
                    }
                    DownloadHelper.Factory helperFactory=new DownloadHelper.Factory();
                    helperFactory.setTrackSelectionParameters(DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS);
                    helperFactory.setDataSourceFactory((DataSource.Factory) dataSourceFactory);
                    // Media3 selects tracks only for the renderers it is given: without them a
                    // quality choice would select nothing and every quality would be downloaded.
                    helperFactory.setRenderersFactory(new androidx.media3.exoplayer.DefaultRenderersFactory(context));
                    helperFactory.setTrackSelectionParameters(parametersBuilder.build());
                    DownloadHelper downloadHelper=helperFactory.create(mediaItem);
                    // The callback receives the route together with the request and the listener,
                    // so after a successful prepare the route is owned further along the flow, not
                    // closed here.
                    DownloadPrepareCallback prepareCallback=new DownloadPrepareCallback(resolved, context, prepareListener, downloadRequest, downloadRouteForSession, 1);
                    // The helper accepts a prepare callback only once; a second prepare trips this
                    // check. With periods to prepare it prepares asynchronously; otherwise the
                    // callback is posted straight to the helper's handler (DownloadHelper.prepare;
                    // its fields are private).
                    downloadHelper.prepare(prepareCallback);
                    return;
                } catch (Exception e) {
                    // On any failure the route, if created, is closed here because no callback
                    // will own it.
                    DownloadRoute downloadRoute=downloadRouteArr[0];
                    if (downloadRoute!=null) {
                        downloadRoute.close();
                    }
                    Throwable th=e;
                    // Walks to the root cause. The self-reference test stops on an exception that
                    // reports itself as its own cause, which would otherwise loop forever.
                    while (th.getCause()!=null&&th.getCause()!=th) {
                        th=th.getCause();
                    }
                    if (th instanceof RateLimitException) {
                        // The retry time is the current time plus the exception's retryAfter,
                        // stored as retry_after_ms. With a current time of 1,000,000 and
                        // retryAfter 30,000, the stored value is 1,030,000.
                        long jCurrentTimeMillis=System.currentTimeMillis()+((RateLimitException) th).retryAfter;
                        context.getSharedPreferences("ondemand_downloads", 0).edit().putLong("retry_after_ms", jCurrentTimeMillis).apply();
                    }
                    // The listener sees the top-level message, not the root cause's, and gets a
                    // fixed text when that message is null.
                    prepareListener.fail(e.getMessage()==null?"Could not prepare download":e.getMessage());
                    return;
                }
            case 3:
                WebViewStartUpConfig startupConfig=(WebViewStartUpConfig) this.receiver;
                WebViewCompat.WebViewStartUpCallback startupCallback=(WebViewCompat.WebViewStartUpCallback) this.first;
                Context context2=(Context) this.second;
                // The glue start-up (feature supported) or, otherwise, loading the default user
                // agent and posting onSuccess to the main thread: WebViewCompat.startUpWebView does
                // both (its feature check and adapter are internal).
                WebViewCompat.startUpWebView(context2, startupConfig, startupCallback);
                return;
            case 4:
                View view=(View) this.receiver;
                g7.d_2 viewListeners=(g7.d_2) this.first;
                PostHogReplayIntegration viewTracker=(PostHogReplayIntegration) this.second;
                // Listeners are removed only from a view that is both laid out and attached;
                // otherwise nothing is done. The draw listener is always removed, the layout
                // listener only when it is set, and the observer is null-checked each time it is
                // fetched.
                if (androidx.core.view.ViewCompat.isLaidOut(view)&&view.isAttachedToWindow()) {
                    try {
                        ViewTreeObserver viewTreeObserver=view.getViewTreeObserver();
                        if (viewTreeObserver!=null) {
                            viewTreeObserver.removeOnDrawListener(viewListeners.a);
                        }
                        f7.e_2 layoutListener=viewListeners.b;
                        if (layoutListener!=null) {
                            ViewTreeObserver viewTreeObserver2=view.getViewTreeObserver();
                            if (viewTreeObserver2!=null) {
                                viewTreeObserver2.removeOnGlobalLayoutListener(layoutListener);
                            }
                        }
                    } catch (Throwable th2) {
                        // Any failure while removing a listener is logged through the tracker's
                        // logger and not rethrown, so it never escapes run.
                        viewTracker.config.getLogger().log("Removing the viewTreeObserver failed: " + th2 + '.');
                    }
                }
                return;
            case 5:
                PostHogReplayIntegration tracker=(PostHogReplayIntegration) this.receiver;
                h1_2 trackedSession=(h1_2) this.second;
                String trackedKey=(String) this.first;
                // Every path calls K(false) when tracker.E is set. I(false) is reached only when
                // s() returns true, the session is non-null with E set, and n(trackedKey) returns
                // true; in that path K(false) runs first.
                if (!tracker.s()) {
                    if (tracker.E) {
                        tracker.K(false);
                        return;
                    }
                    return;
                } else if (trackedSession!=null&&trackedSession.E) {
                    if (!trackedSession.n(trackedKey)) {
                        if (tracker.E) {
                            tracker.K(false);
                            return;
                        }
                        return;
                    }
                    if (tracker.E) {
                        tracker.K(false);
                    }
                    tracker.I(false);
                    return;
                } else {
                    if (tracker.E) {
                        tracker.K(false);
                        return;
                    }
                    return;
                }
            case 6:
                // The dispatcher's listener (ExoPlayerImpl's private ComponentListener) and
                // ExoPlayerImpl's fields are not public: cases 6 and 20 compile only inside Media3.
                VideoRendererEventListener.EventDispatcher videoListener=(VideoRendererEventListener.EventDispatcher) this.receiver;
                Format videoFormat=(Format) this.first;
                DecoderReuseEvaluation videoCounters=(DecoderReuseEvaluation) this.second;
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl.ComponentListener is not public in Media3 1.8.0");
            case 7:
                WatchHistory watchHistory=(WatchHistory) this.receiver;
                String str7=(String) this.first;
                String str8=(String) this.second;
                // The new value and the removal of trimmed keys share one editor, so a single
                // apply writes both.
                SharedPreferences.Editor editorPutString=watchHistory.prefs.edit().putString(str7, str8);
                ArrayList arrayList2=new ArrayList<>();
                synchronized (WatchHistory.lock) {
                    // Trims the shared recent list to at most 2000 entries by removing from the
                    // end. With 2003 entries, the last three are removed and their progress keys
                    // are dropped both from the index map and from preferences.
                    while (WatchHistory.recent.size()>2000) {
                        ArrayList arrayList3=WatchHistory.recent;
                        HistoryEntry historyEntry=(HistoryEntry) arrayList3.remove(arrayList3.size()-1);
                        String strF=WatchHistory.progressKey(historyEntry.item, historyEntry.season, historyEntry.episode);
                        WatchHistory.byProgressKey.remove(strF);
                        arrayList2.add(strF);
                    }
                    // The index is rebuilt inside the lock, even when nothing was removed, so
                    // readers holding the same lock never see it out of step with the list.
                    WatchHistory.rebuildIndex(null);
                }
                for (String removedKey : (ArrayList<String>) arrayList2) {
                    editorPutString.remove(removedKey);
                }
                editorPutString.apply();
                return;
            case 8:
                j7.w0_2 pushRegistrar=(j7.w0_2) this.receiver;
                String str9=(String) this.first;
                String str10=(String) this.second;
                p0_2 currentSubscription=pushRegistrar.d();
                // Nothing happens when the current subscription exists, matches both arguments,
                // and its c() is non-null and equal to pushRegistrar.d.i(). Any difference leads
                // to a new subscription being stored and persisted.
                if (currentSubscription==null||!Intrinsics.areEqual(currentSubscription.d(), str9)||!Intrinsics.areEqual(currentSubscription.b(), str10)||currentSubscription.c()==null||!Intrinsics.areEqual(currentSubscription.c(), pushRegistrar.d.i())) {
                    // z is true when both arguments match the current subscription and only the
                    // c() comparison failed. In that case the counters are kept and a(false) is
                    // called; otherwise they are reset and a(true) is called.
                    boolean z=currentSubscription!=null&&Intrinsics.areEqual(currentSubscription.d(), str9)&&Intrinsics.areEqual(currentSubscription.b(), str10);
                    p0_2 subscription=pushRegistrar.g=new p0_2(str9, str10, null);
                    pushRegistrar.h=true;
                    File file=(File) pushRegistrar.p_2.getValue();
                    if (file!=null) {
                        try {
                            File parentFile=file.getParentFile();
                            if (parentFile!=null) {
                                parentFile.mkdirs();
                            }
                            // The stream is closed by closeFinally on error, which rethrows, or
                            // closed after a successful flush. Any failure, including mkdirs or
                            // opening the file, is only logged, and registration still continues
                            // below.
                            FileOutputStream fileOutputStream=new FileOutputStream(file);
                            try {
                                m1_2 serializer=pushRegistrar.a.c();
                                Charset charset=Charsets.UTF_8;
                                Writer bufferedWriter=new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset), 8192);
                                serializer.a.g(subscription, new u0_2().b, bufferedWriter);
                                bufferedWriter.flush();
                            } catch (Throwable th3) {
                                CloseableKt.closeFinally(fileOutputStream, th3);
                                throw th3;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th4) {
                            pushRegistrar.a.x.l("Failed to persist push subscription: " + th4 + '.');
                        }
                    }
                    if (!z) {
                        pushRegistrar.k=0;
                        pushRegistrar.l=0L;
                        pushRegistrar.m=false;
                    }
                    pushRegistrar.a(!z);
                    return;
                }
                return;
            case 9:
                j7.w0_2 pushRegistrar2=(j7.w0_2) this.receiver;
                Set set=(Set) this.first;
                // completion.i() sits in the finally block, so it runs whether or not the
                // subscription matched and even if persisting or re-registering throws.
                c7.c_2 completion=(c7.c_2) this.second;
                try {
                    p0_2 currentSubscription2=pushRegistrar2.d();
                    // Acts only when the current subscription's b() is in the given set. The file
                    // is rewritten only when c() is non-null, replacing that value with null
                    // through p0_2.a, but the counters are reset and a(true) is called in either
                    // case.
                    if (currentSubscription2!=null&&set.contains(currentSubscription2.b())) {
                        if (currentSubscription2.c()!=null) {
                            p0_2 subscription2=pushRegistrar2.g=p0_2.a(currentSubscription2, null);
                            File file2=(File) pushRegistrar2.p_2.getValue();
                            if (file2!=null) {
                                try {
                                    File parentFile2=file2.getParentFile();
                                    if (parentFile2!=null) {
                                        parentFile2.mkdirs();
                                    }
                                    FileOutputStream fileOutputStream2=new FileOutputStream(file2);
                                    try {
                                        m1_2 serializer2=pushRegistrar2.a.c();
                                        Charset charset2=Charsets.UTF_8;
                                        Writer bufferedWriter2=new BufferedWriter(new OutputStreamWriter(fileOutputStream2, charset2), 8192);
                                        serializer2.a.g(subscription2, new t0_2().b, bufferedWriter2);
                                        bufferedWriter2.flush();
                                    } catch (Throwable th5) {
                                        CloseableKt.closeFinally(fileOutputStream2, th5);
                                        throw th5;
                                    }
                                    fileOutputStream2.close();
                                } catch (Throwable th6) {
                                    pushRegistrar2.a.x.l("Failed to persist push subscription: " + th6 + ".");
                                }
                            }
                        }
                        pushRegistrar2.k=0;
                        pushRegistrar2.l=0L;
                        pushRegistrar2.m=false;
                        pushRegistrar2.a.x.l("Push app_id " + currentSubscription2.b() + " became registerable; re-registering.");
                        pushRegistrar2.a(true);
                    }
                } finally {
                    completion.i();
                }
                return;
            case 10:
                CrashlyticsCore crashlyticsCore=(CrashlyticsCore) this.receiver;
                String str11=(String) this.first;
                String str12=(String) this.second;
                CrashlyticsController mVar=crashlyticsCore.controller;
                mVar.getClass();
                try {
                    ((UserMetadata.SerializeableKeysMap) mVar.userMetadata.customKeys).setKey(str11, str12);
                    return;
                } catch (IllegalArgumentException e2) {
                    Context context3=mVar.context;
                    // Flag value 2 is ApplicationInfo.FLAG_DEBUGGABLE: a debuggable build rethrows
                    // the rejected key, while other builds log it and carry on.
                    if (context3!=null&&(context3.getApplicationInfo().flags&2)!=0) {
                        throw e2;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                    return;
                }
            case 11:
                CrashlyticsCore crashlyticsCore2=(CrashlyticsCore) this.receiver;
                Throwable th7=(Throwable) this.first;
                Map map2=(Map) this.second;
                CrashlyticsController mVar2=crashlyticsCore2.controller;
                Thread threadCurrentThread=Thread.currentThread();
                mVar2.getClass();
                long jCurrentTimeMillis2=System.currentTimeMillis();
                CrashlyticsUncaughtExceptionHandler s_2Var=mVar2.crashHandler;
                // A non-fatal event is dropped while the crash handler is handling an exception.
                if (s_2Var!=null&&s_2Var.isHandlingException()) {
                    return;
                }
                // The event timestamp is in whole seconds, truncated by integer division, so 5,999
                // ms becomes 5.
                long j=jCurrentTimeMillis2/1000L;
                String strF2=mVar2.getCurrentSessionId();
                // Without an open session the event has nowhere to be written, so it is logged as
                // a warning and discarded.
                if (strF2==null) {
                    Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                    return;
                }
                EventMetadata c_2Var3=new EventMetadata(strF2, j, map2);
                SessionReportingCoordinator crashContext=mVar2.reportingCoordinator;
                crashContext.getClass();
                String str13="Persisting non-fatal event for session ".concat(strF2);
                // Level 2 is Log.VERBOSE; the message is logged only when verbose logging is
                // enabled for the tag.
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", str13, null);
                }
                // persistEvent(..., "error", false) is private: persistNonFatalEvent calls it so.
                crashContext.persistNonFatalEvent(th7, threadCurrentThread, c_2Var3);
                return;
            case 12:
                Context context4=(Context) this.receiver;
                String str14=(String) this.first;
                RuntimeException runtimeException=(RuntimeException) this.second;
                try {
                    // Crash reporting is initialised first only when the context is the
                    // application instance. Any RuntimeException from that or from reporting is
                    // swallowed, so reporting an error never throws from run.
                    if (context4 instanceof FenreRenApplication) {
                        app.control.SupportUtils.initCrashReporting((FenreRenApplication) context4);
                    }
                    DiagnosticsManager.reportError(str14, runtimeException);
                    return;
                } catch (RuntimeException unused) {
                    return;
                }
            case 13:
                NetworkCallbackRelay relay2=(NetworkCallbackRelay) this.receiver;
                Network network2=(Network) this.first;
                LinkProperties linkProperties=(LinkProperties) this.second;
                NetworkWatcher watcher=(NetworkWatcher) relay2.target;
                // The same rule as case 1: below API 24 every watched value is refreshed, and from
                // API 24 only the tracked network's link properties are stored before update runs.
                if (Build.VERSION.SDK_INT<24) {
                    NetworkWatcher.refreshAll(watcher);
                } else if (Objects.equals(watcher.network, network2)) {
                    watcher.linkProperties=linkProperties;
                    watcher.update();
                }
                return;
            case 14:
                NetworkCallbackRelay relay3=(NetworkCallbackRelay) this.receiver;
                Network network3=(Network) this.first;
                NetworkCapabilities capabilities2=(NetworkCapabilities) this.second;
                NetworkWatcher watcher2=(NetworkWatcher) relay3.target;
                // Same pattern for capabilities: from API 24 a callback for any other network is
                // ignored.
                if (Build.VERSION.SDK_INT<24) {
                    NetworkWatcher.refreshAll(watcher2);
                } else if (Objects.equals(watcher2.network, network3)) {
                    watcher2.capabilities=capabilities2;
                    watcher2.update();
                }
                return;
            case 15:
                AtomicBoolean atomicBoolean=(AtomicBoolean) this.receiver;
                Handler handler=(Handler) this.first;
                AtomicReference atomicReference=(AtomicReference) this.second;
                // The flag is set before the handler is cleared, so code that checks it sees the
                // cancellation. The null token removes every pending callback and message on that
                // handler, and then the stored runnable runs, which must be non-null.
                atomicBoolean.set(true);
                handler.removeCallbacksAndMessages(null);
                ((Runnable) atomicReference.get()).run();
                return;
            case 16:
                // MediaPeriodQueue (package-private) and its analytics collector field are not
                // public: this case compiles only inside Media3.
                // The period list is copied; the first period and the playing period are recorded
                // only when the list is not empty; the current period is computed only when it has
                // not been set yet (the queue tracker is private: updateMediaPeriodQueueInfo runs
                // it).
                throw new UnsupportedOperationException("library internal: MediaPeriodQueue is not public in Media3 1.8.0");
            case 17:
                UpdateActivity updateActivity=(UpdateActivity) this.receiver;
                Exception exc=(Exception) this.first;
                File file3=(File) this.second;
                int i2=UpdateActivity.REQUEST_CODE;
                // Results are dropped for an activity that is finishing or destroyed, so no
                // message is shown on a dead window.
                if (updateActivity.isFinishing()||updateActivity.isDestroyed()) {
                    return;
                }
                updateActivity.awaitingInstaller=false;
                updateActivity.checking=false;
                updateActivity.logFlowEvent("update_installer_launch_failed", DiagnosticsHelper.errorCode(exc), DiagnosticsHelper.describe(updateActivity, file3, exc));
                // A storage-related error shows the storage message; any other error shows the
                // retry-install message.
                updateActivity.showMessage(updateActivity.getString(DiagnosticsHelper.isStorageError(exc)?R.string.update_install_storage:R.string.update_retry_install_message));
                return;
            case 18:
                UpdateActivity updateActivity2=(UpdateActivity) this.receiver;
                UpdatePolicy updatePolicy=(UpdatePolicy) this.second;
                String str15=(String) this.first;
                int i3=UpdateActivity.REQUEST_CODE;
                File file4=null;
                Exception e3=null;
                try {
                    // Exactly one outcome is handed on: either the downloaded file or the caught
                    // exception, the other staying null. Both, with the string argument, go to the
                    // activity's handler as a kind 4 WorkerTask.
                    file4=UpdateDownloader.downloadUpdate(updateActivity2, updatePolicy, new app.bridge.MultiTypeHolder(23, updateActivity2));
                } catch (Exception e4) {
                    e3=e4;
                }
                updateActivity2.handler.post(new WorkerTask(updateActivity2, file4, e3, str15, 4));
                return;
            case 19:
                UpdateActivity updateActivity3=(UpdateActivity) this.receiver;
                File file5=(File) this.first;
                UpdatePolicy updatePolicy2=(UpdatePolicy) this.second;
                Handler handler2=updateActivity3.handler;
                try {
                    // On success the flow event is logged and UpdateActivityRunnable kind 1 is
                    // posted. On failure this class is posted with kind 17, whose layout
                    // (activity, exception as first, file as second) matches what case 17 reads.
                    InsetsPaddingListener.installPackage(updateActivity3, file5, updatePolicy2);
                    updateActivity3.logFlowEvent("update_installer_opened", "compatibility_session", null);
                    handler2.post(new UpdateActivityRunnable(updateActivity3, 1));
                    return;
                } catch (Exception e5) {
                    handler2.post(new DispatchRunnable(updateActivity3, e5, file5, 17));
                    return;
                }
            case 20:
                AudioRendererEventListener.EventDispatcher audioListener=(AudioRendererEventListener.EventDispatcher) this.receiver;
                Format audioFormat=(Format) this.first;
                DecoderReuseEvaluation audioCounters=(DecoderReuseEvaluation) this.second;
                throw new UnsupportedOperationException("library internal: ExoPlayerImpl.ComponentListener is not public in Media3 1.8.0");
            case 21:
                VpnTunnel tunnel=(VpnTunnel) this.receiver;
                VpnSession session=(VpnSession) this.first;
                VpnChannel channel=(VpnChannel) this.second;
                MutableStateFlow state=EasyVpnService.connectionState;
                // Each resource is closed in its own try block, so a failure closing one does not
                // stop the others from closing. Null entries are skipped, and failures are
                // captured as results and not rethrown.
                if (tunnel!=null) {
                    try {
                        tunnel.close();
                    } catch (Throwable th9) {
                        kotlin.ResultKt.createFailure(th9);
                    }
                }
                if (session!=null) {
                    try {
                        session.close();
                    } catch (Throwable th10) {
                        kotlin.ResultKt.createFailure(th10);
                    }
                }
                if (channel!=null) {
                    try {
                        channel.close();
                    } catch (Throwable th11) {
                        kotlin.ResultKt.createFailure(th11);
                    }
                }
                return;
            case 22:
                t2.c0_2.a((t2.c0_2) this.receiver, (SurfaceView) this.first, (t2.e_2) this.second);
                return;
            case 23:
                LiveVlcPlayer liveVlcPlayer=(LiveVlcPlayer) this.receiver;
                IVLCObject media=(IMedia) this.first;
                SettableFuture stopResult=(SettableFuture) this.second;
                try {
                    // Stops the player, then releases the media if one was given. The future
                    // completes with null on success or with the thrown error, so a waiting caller
                    // learns the outcome either way.
                    liveVlcPlayer.vlcPlayer.stop();
                    if (media!=null) {
                        media.release();
                    }
                    stopResult.set(null);
                    return;
                } catch (Throwable th8) {
                    stopResult.setException(th8);
                    return;
                }
            case 24:
                // Cases 24 to 27 forward to static LiveTvActivity handlers; in cases 24 and 26 the
                // String is read from first, matching the String-third-argument constructor.
                LiveTvActivity.handleClientReady((LiveTvActivity) this.receiver, (LiveTvClient) this.second, (String) this.first);
                return;
            case 25:
                LiveTvActivity.handleChannelList((LiveTvActivity) this.receiver, (PlaylistCancelTracker) this.first, (ChannelList2) this.second);
                return;
            case 26:
                LiveTvActivity.handleLoadError((LiveTvActivity) this.receiver, (String) this.first, (Exception) this.second);
                return;
            case 27:
                LiveTvActivity.handlePlaylistRequest((LiveTvActivity) this.receiver, (String) this.first, (PlaylistCancelTracker) this.second);
                return;
            case 28:
                cacheAndDeliverBitmap();
                return;
            default:
                // The default branch reads a MainActivity receiver, a LinearLayout in second and a
                // String in first; any other kind value must be built with these types.
                MainActivity.showNotice((MainActivity) this.receiver, (LinearLayout) this.second, (String) this.first);
                return;
        }
    }
}
