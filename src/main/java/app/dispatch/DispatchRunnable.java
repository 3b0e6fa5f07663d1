package app.dispatch;

import a3.u_2;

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

import b1.b1_2;
import b1.i0_2;
import b1.y0_2;

import c0.a0_2;
import c0.b0_2;
import c0.c0_2;
import c0.d0_2;
import c0.f0_2;
import c0.q1;
import c0.s_2;
import c0.w1_2;
import c0.x1_2;
import c0.x_2;
import c0.z_2;

import com.google.android.gms.internal.measurement.j4_2;

import h1.h0_2;

import j$.util.Objects;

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

import m0.l0_2;
import m0.v_2;
import m0.y_2;

import org.json.JSONArray;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCObject;

import t4.e0_2;
import t4.g0_2;
import t4.w0_2;

import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;
import tv.fenreren.android.livetv.ChannelList2;
import tv.fenreren.android.livetv.FocusHelper;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.livetv.LiveTvClient;
import tv.fenreren.android.livetv.LiveVlcPlayer;
import tv.fenreren.android.livetv.PlaylistCancelTracker;
import tv.fenreren.android.ui.PosterLoader;
import tv.fenreren.android.updates.UpdateActivity;
import tv.fenreren.easyvpn.vpn.EasyVpnService;

// Runs one of several deferred actions; kind selects the action, the other fields hold its arguments.
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object receiver;
    public final Object first;
    public final Object second;

    /**
     * Loads a poster off the lock, then publishes it only if the request list it was queued for is
     * still the current, non-empty one for that key; a superseded or drained request must not
     * reach the cache or its callers.
     */
    private void cacheAndDeliverBitmap() {
        PosterLoader posterLoader=(PosterLoader) this.receiver;
        String str=(String) this.first;
        ArrayList arrayList=(ArrayList) this.second;
        synchronized (posterLoader.pendingRequests) {
            // Identity comparison, not equals: a newer request for the same key installs a
            // different list, and this task must then do nothing.
            if (posterLoader.pendingRequests.get(str)!=arrayList||arrayList.isEmpty()) {
                return;
            }
        }
        // Decoding happens outside both locks so other requests for the pending map are not
        // blocked during the load.
        Bitmap bitmap=posterLoader.loadBitmap(str);
        synchronized (posterLoader) {
            synchronized (posterLoader.pendingRequests) {
                // State may have changed while decoding; the loader may be released or the request
                // replaced, so the check is repeated under both locks before anything is
                // published.
                if (posterLoader.released||posterLoader.pendingRequests.get(str)!=arrayList||arrayList.isEmpty()) {
                    if (bitmap!=null) {
                        // The bitmap was never handed out, so it is recycled here rather than left
                        // for the collector.
                        bitmap.recycle();
                    }
                    return;
                }
            }
            if (bitmap!=null) {
                posterLoader.cache.put(str, bitmap);
            }
            List listRemove;
            // Removing the list hands its callers to this task; a later request for the same key
            // starts a new list.
            synchronized (posterLoader.pendingRequests) {
                listRemove=(List) posterLoader.pendingRequests.remove(str);
            }
            if (bitmap!=null&&listRemove!=null) {
                // Callers are notified through the loader's handler, so delivery happens on that
                // handler's thread, not this one.
                posterLoader.handler.post(new WorkerTask(posterLoader, listRemove, str, bitmap, 10));
            }
        }
    }

    /**
     * Generic constructor; the meaning of receiver, first and second depends entirely on kind, and
     * run() casts them accordingly.
     */
    public DispatchRunnable(Object receiver, Object first, Object second, int kind) {
        this.kind=kind;
        this.receiver=receiver;
        this.first=first;
        this.second=second;
    }

    /**
     * Same field assignment as the other generic constructor, with the String argument given last
     * but still stored in first.
     */
    public DispatchRunnable(Object receiver, Object second, String first, int kind) {
        this.kind=kind;
        this.receiver=receiver;
        this.second=second;
        this.first=first;
    }

    /**
     * Builds the kind 21 teardown task; the service argument is not stored.
     */
    public DispatchRunnable(EasyVpnService service, VpnTunnel tunnel, VpnSession session, VpnChannel channel) {
        this.kind=21;
        this.receiver=tunnel;
        this.first=session;
        this.second=channel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case casts the three fields to the types its constructor caller passed; a
        // mismatched kind and argument set fails with ClassCastException.
        switch (this.kind) {
            case 0:
                AnnouncementManager announcementManager=(AnnouncementManager) this.receiver;
                String str=(String) this.first;
                JSONArray jSONArray=(JSONArray) this.second;
                // Cleared first so that every path out of this case lets a later fetch start.
                announcementManager.fetching=false;
                // The response is for a language that is no longer current; it is dropped and a
                // fetch is forced at once.
                if (!str.equals(AppLanguage.current(announcementManager.context))) {
                    // Setting the last fetch time a minute before the epoch makes any throttle
                    // based on elapsed time treat the next fetch as overdue.
                    announcementManager.lastFetchTime=-60000L;
                    announcementManager.handler.post(announcementManager.fetchTask);
                    return;
                } else if (announcementManager.container==null||announcementManager.activeDialog!=null||jSONArray==null) {
                    return;
                } else {
                    announcementManager.announcements=jSONArray;
                    announcementManager.language=str;
                    announcementManager.showNext();
                    return;
                }
            case 1:
                NetworkCallbackRelay relay=(NetworkCallbackRelay) this.receiver;
                Network network=(Network) this.first;
                NetworkCapabilities capabilities=(NetworkCapabilities) this.second;
                NetworkDiagnostics networkDiagnostics=(NetworkDiagnostics) relay.target;
                Handler diagnosticsHandler=networkDiagnostics.handler;
                // Before API 24 the callback's network is not matched against a tracked one; any
                // change just reschedules the legacy check.
                if (Build.VERSION.SDK_INT<24) {
                    NetworkCheckTask legacyCheck=networkDiagnostics.legacyCheck;
                    // Removing before posting debounces bursts of callbacks into one check 150 ms
                    // after the last one.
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
                i2.g_2 prepareListener=(i2.g_2) this.second;
                // A one-element array so the route opened in the try block can still be closed in
                // the catch block.
                DownloadRoute[] downloadRouteArr={null};
                try {
                    PlaybackApi.refreshConfig();
                    y0_2 resolved=j4_2.f(downloadRequest, new b1.c_2(14), new IdentityResolver(context, 0));
                    String preferredLanguage=(String) resolved.w_2;
                    List sources=(List) resolved.x;
                    // Assumes at least one source; an empty list throws and is reported through
                    // the failure path below.
                    DownloadSource downloadSource=(DownloadSource) sources.get(0);
                    boolean hasChoices=downloadSource.hasQualityChoices();
                    Map headers=downloadSource.headers;
                    // When a source offers several qualities, the user is asked to pick; no helper
                    // is prepared and no route is opened on this path.
                    if (hasChoices) {
                        ArrayList options=new ArrayList<>();
                        for (DownloadSource source : (List<DownloadSource>) sources) {
                            // Sources with unknown height (0 or less) are labelled with the
                            // localized original-quality text instead of a height such as "720p".
                            options.add(new QualityOption(source.height>0?source.height+"p":context.getString(R.string.l10n_original_quality), source.height, 0, -1, -1, -1));
                        }
                        prepareListener.b(new DownloadRequestBuilder(null, options, downloadRequest, resolved));
                        return;
                    }
                    DownloadRoute downloadRouteForSession=DownloadRoute.forSession((String) resolved.y);
                    downloadRouteArr[0]=downloadRouteForSession;
                    Object dataSourceFactory;
                    // An empty session id selects a plain HTTP factory with a 15 s connect and 55
                    // s read timeout; otherwise requests go through the session route's client.
                    if (((String) resolved.y).isEmpty()) {
                        i0.n_2 httpFactory=new i0.n_2();
                        dataSourceFactory=httpFactory;
                        httpFactory.x=true;
                        httpFactory.v=15000;
                        httpFactory.w=55000;
                        httpFactory.u.k(headers);
                    } else {
                        a3.d_2 clientFactory=new a3.d_2(downloadRouteForSession.getClient());
                        dataSourceFactory=clientFactory;
                        ((u_2) clientFactory.v).k(headers);
                    }
                    // HLS playlists are wrapped so playlist lines can be rewritten before parsing.
                    if ("application/x-mpegURL".equals(downloadSource.mimeType)) {
                        Pattern pattern=HlsPlaylistDataSource.LINE_PATTERN;
                        HlsPlaylistDataSource.Factory factory=new HlsPlaylistDataSource.Factory();
                        factory.rewriteMode=1L;
                        dataSourceFactory=new i0_2(2, dataSourceFactory, factory);
                    }
                    x_2 clipping=new x_2();
                    e0_2 listSource=g0_2.v;
                    w0_2 emptyList=w0_2.y;
                    List list2=Collections.EMPTY_LIST;
                    w0_2 emptyTracks=w0_2.y;
                    a0_2 liveConfig=new a0_2();
                    d0_2 requestMetadata=d0_2.a;
                    String str3=downloadRequest.mediaId;
                    // Fails early with a NullPointerException if the request has no media id.
                    str3.getClass();
                    Uri uri=downloadSource.uri;
                    String str4=downloadSource.mimeType;
                    c0_2 localConfig=null;
                    if (uri!=null) {
                        // Without a URI the media item carries no local configuration;
                        // -9223372036854775807 is Long.MIN_VALUE + 1, used as the unset-time
                        // marker.
                        localConfig=new c0_2(uri, str4, null, list2, null, emptyTracks, -9223372036854775807L);
                    }
                    f0_2 mediaItem=new f0_2(str3, new z_2(clipping), localConfig, new b0_2(liveConfig), c0.i0_2.B, requestMetadata);
                    w1_2 parametersBuilder=x1_2.w.a();
                    // An empty language leaves the default track selection untouched.
                    if (!preferredLanguage.isEmpty()) {
                        parametersBuilder.l(preferredLanguage);
                    }
                    x8.p helperFactory=new x8.p();
                    helperFactory.v=z0.e_2.p;
                    helperFactory.u=dataSourceFactory;
                    // This assignment replaces the value set two lines above, so the helper
                    // receives the built track selection parameters.
                    helperFactory.v=parametersBuilder.b();
                    z0.e_2 downloadHelper=helperFactory.b(mediaItem);
                    a3.b_2 prepareCallback=new a3.b_2(resolved, context, prepareListener, downloadRequest, downloadRouteForSession, 1);
                    // The helper accepts a prepare callback only once; a second prepare trips this
                    // check.
                    f0.b_2.k(downloadHelper.k==null);
                    downloadHelper.k=prepareCallback;
                    // A non-zero count goes through asynchronous preparation; otherwise the
                    // callback is posted straight to the helper's handler.
                    if (downloadHelper.c!=0) {
                        downloadHelper.l=new z0.d_2(java.util.Objects.requireNonNull(downloadHelper.b), downloadHelper);
                        return;
                    } else {
                        downloadHelper.g.post(new v8.c_2(6, downloadHelper, prepareCallback));
                        return;
                    }
                } catch (Exception e) {
                    // Releases the route if the failure came after it was opened, so its client is
                    // not left open.
                    DownloadRoute downloadRoute=downloadRouteArr[0];
                    if (downloadRoute!=null) {
                        downloadRoute.close();
                    }
                    Throwable th=e;
                    // Walks to the innermost cause; the self-reference check stops a cause loop
                    // from spinning forever.
                    while (th.getCause()!=null&&th.getCause()!=th) {
                        th=th.getCause();
                    }
                    if (th instanceof RateLimitException) {
                        // Stores an absolute retry time, for example now plus 30000 ms for a
                        // 30-second retry-after, so the limit survives a restart.
                        long jCurrentTimeMillis=System.currentTimeMillis()+((RateLimitException) th).retryAfterMs;
                        context.getSharedPreferences("ondemand_downloads", 0).edit().putLong("retry_after_ms", jCurrentTimeMillis).apply();
                    }
                    // The listener always receives a non-null message.
                    prepareListener.a(e.getMessage()==null?"Could not prepare download":e.getMessage());
                    return;
                }
            case 3:
                l6.c_2 startupConfig=(l6.c_2) this.receiver;
                s3.f_2 startupCallback=(s3.f_2) this.first;
                Context context2=(Context) this.second;
                Checks.verify();
                if (f3.l_2.g.b()) {
                    f3.m.a.e(startupConfig, new b1_2(6, startupCallback));
                    return;
                } else {
                    // Loading the default user agent early is a side-effect call; its return value
                    // is not used.
                    WebSettings.getDefaultUserAgent(context2.getApplicationContext());
                    new Handler(Looper.getMainLooper()).post(new e3.d_2(startupCallback));
                    return;
                }
            case 4:
                View view=(View) this.receiver;
                g7.d_2 viewListeners=(g7.d_2) this.first;
                f7.p viewTracker=(f7.p) this.second;
                // Listeners are removed only while the view is laid out and attached; on a
                // detached view the observer may no longer be the one they were added to.
                if (FocusHelper.hasLayout(view)&&view.isAttachedToWindow()) {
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
                        v2.a_2.x("Removing the viewTreeObserver failed: ", th2, '.', viewTracker.v.x);
                    }
                }
                return;
            case 5:
                f7.p tracker=(f7.p) this.receiver;
                h1_2 trackedSession=(h1_2) this.second;
                String trackedKey=(String) this.first;
                // Every branch that does not complete the tracked key still calls K(false) when E
                // is set; only a successful n() also calls I(false).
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
                h0_2 videoListener=(h0_2) this.receiver;
                s_2 videoFormat=(s_2) this.first;
                m0.h_2 videoCounters=(m0.h_2) this.second;
                v_2 videoPlayerListener=videoListener.c;
                String str5=f0.e0_2.a;
                y_2 videoPlayer=videoPlayerListener.u;
                // Records the current video format before the analytics event (1017) is sent.
                videoPlayer.k0=videoFormat;
                n0.h_2 videoAnalytics=videoPlayer.M;
                n0.a_2 videoEventTime=videoAnalytics.k();
                videoAnalytics.l(videoEventTime, 1017, new n0.g_2(videoEventTime, videoFormat, videoCounters));
                return;
            case 7:
                WatchHistory watchHistory=(WatchHistory) this.receiver;
                String str7=(String) this.first;
                String str8=(String) this.second;
                SharedPreferences.Editor editorPutString=watchHistory.prefs.edit().putString(str7, str8);
                ArrayList arrayList2=new ArrayList<>();
                synchronized (WatchHistory.lock) {
                    // Trims the history to 2000 entries by dropping from the end of the list; the
                    // dropped keys are collected so their stored values are removed in the same
                    // edit as the new value.
                    while (WatchHistory.entries.size()>2000) {
                        ArrayList arrayList3=WatchHistory.entries;
                        HistoryEntry historyEntry=(HistoryEntry) arrayList3.remove(arrayList3.size()-1);
                        String strF=WatchHistory.key(historyEntry.scope, historyEntry.itemId, historyEntry.variant);
                        WatchHistory.index.remove(strF);
                        arrayList2.add(strF);
                    }
                    // Listeners are notified while the lock is held, so they see the trimmed list.
                    WatchHistory.notifyChanged(null);
                }
                for (String removedKey : (ArrayList<String>) arrayList2) {
                    editorPutString.remove(removedKey);
                }
                // One apply writes the new value and the removals together.
                editorPutString.apply();
                return;
            case 8:
                j7.w0_2 pushRegistrar=(j7.w0_2) this.receiver;
                String str9=(String) this.first;
                String str10=(String) this.second;
                p0_2 currentSubscription=pushRegistrar.d();
                // Persists and re-registers only when the stored subscription is missing, differs
                // in either id, has no token, or its token differs from the current one.
                if (currentSubscription==null||!m8.h_2.a(currentSubscription.d(), str9)||!m8.h_2.a(currentSubscription.b(), str10)||currentSubscription.c()==null||!m8.h_2.a(currentSubscription.c(), pushRegistrar.d.i())) {
                    // True when only the token changed; retry counters are then kept and
                    // re-registration is not forced.
                    boolean z=currentSubscription!=null&&m8.h_2.a(currentSubscription.d(), str9)&&m8.h_2.a(currentSubscription.b(), str10);
                    p0_2 subscription=pushRegistrar.g=new p0_2(str9, str10, null);
                    pushRegistrar.h=true;
                    File file=(File) pushRegistrar.p_2.getValue();
                    if (file!=null) {
                        try {
                            File parentFile=file.getParentFile();
                            if (parentFile!=null) {
                                parentFile.mkdirs();
                            }
                            FileOutputStream fileOutputStream=new FileOutputStream(file);
                            try {
                                m1_2 serializer=pushRegistrar.a.c();
                                Charset charset=s8.a_2.a;
                                Writer bufferedWriter=new BufferedWriter(new OutputStreamWriter(fileOutputStream, charset), 8192);
                                serializer.a.g(subscription, new u0_2().b, bufferedWriter);
                                bufferedWriter.flush();
                            } catch (Throwable th3) {
                                // Closes the stream while keeping the original failure as the
                                // primary exception.
                                y9.q_2.e(fileOutputStream, th3);
                                throw th3;
                            }
                            fileOutputStream.close();
                        } catch (Throwable th4) {
                            v2.a_2.x("Failed to persist push subscription: ", th4, '.', pushRegistrar.a.x);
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
                c7.c_2 completion=(c7.c_2) this.second;
                try {
                    p0_2 currentSubscription2=pushRegistrar2.d();
                    // Acts only when the stored app id is in the given set of ids that became
                    // registerable.
                    if (currentSubscription2!=null&&set.contains(currentSubscription2.b())) {
                        if (currentSubscription2.c()!=null) {
                            // The token is cleared so a fresh one is requested; counters are reset
                            // and registration is forced.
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
                                        Charset charset2=s8.a_2.a;
                                        Writer bufferedWriter2=new BufferedWriter(new OutputStreamWriter(fileOutputStream2, charset2), 8192);
                                        serializer2.a.g(subscription2, new t0_2().b, bufferedWriter2);
                                        bufferedWriter2.flush();
                                    } catch (Throwable th5) {
                                        y9.q_2.e(fileOutputStream2, th5);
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
                    // Completion runs in finally so the waiter is released even if re-registration
                    // throws.
                    completion.i();
                }
                return;
            case 10:
                k5.q_2 crashlyticsCore=(k5.q_2) this.receiver;
                String str11=(String) this.first;
                String str12=(String) this.second;
                k5.m mVar=crashlyticsCore.h;
                mVar.getClass();
                try {
                    ((g2.m) mVar.d.x).d(str11, str12);
                    return;
                } catch (IllegalArgumentException e2) {
                    Context context3=mVar.a;
                    // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE: debuggable builds rethrow the bad
                    // key, release builds log and ignore it.
                    if (context3!=null&&(context3.getApplicationInfo().flags&2)!=0) {
                        throw e2;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                    return;
                }
            case 11:
                k5.q_2 crashlyticsCore2=(k5.q_2) this.receiver;
                Throwable th7=(Throwable) this.first;
                Map map2=(Map) this.second;
                k5.m mVar2=crashlyticsCore2.h;
                Thread threadCurrentThread=Thread.currentThread();
                mVar2.getClass();
                long jCurrentTimeMillis2=System.currentTimeMillis();
                k5.s_2 s_2Var=mVar2.n;
                // No non-fatal is written once the set flag is true.
                if (s_2Var!=null&&s_2Var.y.get()) {
                    return;
                }
                // Event time is kept in whole seconds, for example 1700000000123 ms becomes
                // 1700000000.
                long j=jCurrentTimeMillis2/1000L;
                String strF2=mVar2.f();
                // Without an open session there is nowhere to attach the event, so it is dropped
                // with a warning.
                if (strF2==null) {
                    Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                    return;
                }
                m5.c_2 c_2Var3=new m5.c_2(strF2, map2, j);
                q5.c_2 crashContext=mVar2.m;
                crashContext.getClass();
                String str13="Persisting non-fatal event for session ".concat(strF2);
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", str13, null);
                }
                crashContext.i(th7, threadCurrentThread, "error", c_2Var3, false);
                return;
            case 12:
                Context context4=(Context) this.receiver;
                String str14=(String) this.first;
                RuntimeException runtimeException=(RuntimeException) this.second;
                try {
                    // Crash reporting is started first so the report below has somewhere to go.
                    if (context4 instanceof FenreRenApplication) {
                        ((FenreRenApplication) context4).initCrashReporting();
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
                // Before API 24 any link change triggers a full refresh rather than a per-network
                // update.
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
                // The flag is set before callbacks are cleared, so code checking it skips any work
                // already running; then the stored action runs once.
                atomicBoolean.set(true);
                handler.removeCallbacksAndMessages(null);
                ((Runnable) atomicReference.get()).run();
                return;
            case 16:
                l0_2 queueListener=(l0_2) this.receiver;
                t4.d0_2 queueSource=(t4.d0_2) this.first;
                b1.g0_2 playingPeriod=(b1.g0_2) this.second;
                n0.h_2 h_2Var2=queueListener.c;
                w0_2 periods=queueSource.g();
                e7.e_2 e_2Var=h_2Var2.d;
                c0.t0_2 queuePlayer=h_2Var2.g;
                queuePlayer.getClass();
                e_2Var.getClass();
                // The period list is copied; the first period and the playing period are recorded
                // only when the list is not empty.
                e_2Var.c=g0_2.n(periods);
                if (!periods.isEmpty()) {
                    e_2Var.f=(b1.g0_2) periods.get(0);
                    playingPeriod.getClass();
                    e_2Var.g=playingPeriod;
                }
                // The current period is computed only when it has not been set yet.
                if (((b1.g0_2) e_2Var.e)==null) {
                    e_2Var.e=e7.e_2.d(queuePlayer, (g0_2) e_2Var.c, (b1.g0_2) e_2Var.f, (q1) e_2Var.b);
                }
                e_2Var.o(queuePlayer.Z());
                return;
            case 17:
                UpdateActivity updateActivity=(UpdateActivity) this.receiver;
                Exception exc=(Exception) this.first;
                File file3=(File) this.second;
                int i2=UpdateActivity.defaultFlags;
                // An activity that is closing gets no message.
                if (updateActivity.isFinishing()||updateActivity.isDestroyed()) {
                    return;
                }
                updateActivity.awaitingInstaller=false;
                updateActivity.checking=false;
                updateActivity.logEvent("update_installer_launch_failed", DiagnosticsHelper.errorCode(exc), DiagnosticsHelper.describe(updateActivity, file3, exc));
                // Storage errors get a storage-specific message; any other failure offers to retry
                // the install.
                updateActivity.showMessage(updateActivity.getString(DiagnosticsHelper.isStorageError(exc)?R.string.update_install_storage:R.string.update_retry_install_message));
                return;
            case 18:
                UpdateActivity updateActivity2=(UpdateActivity) this.receiver;
                UpdatePolicy updatePolicy=(UpdatePolicy) this.second;
                String str15=(String) this.first;
                int i3=UpdateActivity.defaultFlags;
                File file4=null;
                Exception e3=null;
                try {
                    // Runs off the main thread; the result file or the error is passed back on the
                    // activity's handler, and exactly one of them is non-null.
                    file4=UpdateDownloader.download(updateActivity2, updatePolicy);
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
                    InsetsPaddingListener.installPackage(updateActivity3, file5, updatePolicy2);
                    updateActivity3.logEvent("update_installer_opened", "compatibility_session", null);
                    handler2.post(new UpdateActivityRunnable(updateActivity3, 1));
                    return;
                } catch (Exception e5) {
                    // Install failures go back to the main thread as a kind 17 task with the
                    // exception and file.
                    handler2.post(new DispatchRunnable(updateActivity3, e5, file5, 17));
                    return;
                }
            case 20:
                h0_2 audioListener=(h0_2) this.receiver;
                s_2 audioFormat=(s_2) this.first;
                m0.h_2 audioCounters=(m0.h_2) this.second;
                v_2 audioPlayerListener=audioListener.c;
                String str16=f0.e0_2.a;
                y_2 audioPlayer=audioPlayerListener.u;
                // Records the current audio format before the analytics event (1009) is sent.
                audioPlayer.l0=audioFormat;
                n0.h_2 audioAnalytics=audioPlayer.M;
                n0.a_2 audioEventTime=audioAnalytics.k();
                audioAnalytics.l(audioEventTime, 1009, new n0.f_2(audioEventTime, audioFormat, audioCounters, 5));
                return;
            case 21:
                VpnTunnel tunnel=(VpnTunnel) this.receiver;
                VpnSession session=(VpnSession) this.first;
                VpnChannel channel=(VpnChannel) this.second;
                x8.u_2 state=EasyVpnService.connectionState;
                // Each resource is closed in its own try block so a failure in one still lets the
                // others close.
                if (tunnel!=null) {
                    try {
                        tunnel.close();
                    } catch (Throwable th9) {
                        FocusHelper.wrapFailure(th9);
                    }
                }
                if (session!=null) {
                    try {
                        session.close();
                    } catch (Throwable th10) {
                        FocusHelper.wrapFailure(th10);
                    }
                }
                if (channel!=null) {
                    try {
                        channel.close();
                    } catch (Throwable th11) {
                        FocusHelper.wrapFailure(th11);
                    }
                }
                return;
            case 22:
                t2.c0_2.a((t2.c0_2) this.receiver, (SurfaceView) this.first, (t2.e_2) this.second);
                return;
            case 23:
                LiveVlcPlayer liveVlcPlayer=(LiveVlcPlayer) this.receiver;
                IVLCObject media=(IMedia) this.first;
                x4.v_2 stopResult=(x4.v_2) this.second;
                try {
                    // The stop result is completed exactly once, successfully or with the failure.
                    liveVlcPlayer.mediaPlayer.stop();
                    if (media!=null) {
                        media.release();
                    }
                    stopResult.m(null);
                    return;
                } catch (Throwable th8) {
                    stopResult.k(th8);
                    return;
                }
            case 24:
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
                // Any kind not listed above shows a notice in the main activity.
                MainActivity.showNotice((MainActivity) this.receiver, (LinearLayout) this.second, (String) this.first);
                return;
        }
    }
}
