/*
 * Runs one of several start-up and background jobs, chosen by the integer mode given at
 * construction, on whatever thread executes it. Mode 1 loads proxy settings and queues mode 2 on
 * the catalogue executor, but only when ProxyCatalogue.enabled is found false. It then restores
 * the cached upstream proxy and schedules a periodic renewal. Mode 2 reads the route and fallback
 * assets and the saved proxy document, then schedules a periodic refresh. Modes 3, 4 and 5 form a
 * chain: 3 posts 4 to the main thread after a delay, 4 starts a one-thread pool, and 5 writes the
 * profile there. Mode 0 refreshes the download list, and any other mode checks battery
 * optimizations.
 */
package app.bootstrap;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.proxy.StreamProxy;
import app.proxy.UpstreamProxy;
import app.proxy.ProxyAttestor;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyUtils;
import app.proxy.VodRoute;
import app.proxy.VodSocketFactory;
import app.control.BatteryOptimizer;
import drataren.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;

import org.json.JSONObject;

public final class BootstrapTask implements Runnable {
    /**
     * Selects the branch of run(); any value other than 0 to 5 takes the battery-optimization
     * branch.
     */
    public final int mode;
    public final Context context;

    public BootstrapTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Context c = this.context;
                try {
                    // The list is wrapped read-only before it is published, and the timestamp is
                    // set only after loading succeeds.
                    MediaDownloads.downloads = Collections.unmodifiableList(
                            MediaDownloads.loadDownloads(c));
                    MediaDownloads.lastRefreshTime = SystemClock.elapsedRealtime();
                } finally {
                    // Cleared in finally, so the flag never stays set after a load that throws.
                    MediaDownloads.refreshScheduled.set(false);
                }
                return;
            case 1:
                Context ctx = this.context;
                ProxyUtils.loadProxyMode(ctx);
                // The class lock makes the check and the set of enabled one step, so concurrent
                // mode-1 runs queue at most one mode-2 task.
                synchronized (ProxyCatalogue.class) {
                    if (!ProxyCatalogue.enabled) {
                        ProxyCatalogue.enabled = true;
                        // The application context is passed, so the queued task holds no
                        // shorter-lived context.
                        Context app = ctx.getApplicationContext();
                        ProxyCatalogue.executor.execute(new BootstrapTask(app, 2));
                    }
                }
                StreamProxy.init(ctx);
                // Restoring runs only while prefs is null, so later mode-1 runs skip it and
                // schedule no second renewal task.
                if (ProxyAttestor.prefs == null) {
                    ProxyAttestor.prefs = ctx.getApplicationContext()
                            .getSharedPreferences("attested_proxy_v1", Context.MODE_PRIVATE);
                    ProxyAttestor.expiresAt = ProxyAttestor.prefs.getLong("expires", 0L);
                    ProxyAttestor.renewAt = ProxyAttestor.prefs.getLong("renew", 0L);
                    ProxyAttestor.backoffUntil = ProxyAttestor.prefs.getLong("backoff", 0L);
                    // A stored value of another type makes a getter throw ClassCastException,
                    // which is swallowed and leaves proxy as it was.
                    try {
                        String host = ProxyAttestor.prefs.getString("host", "");
                        // Port falls back to 3128 when none was saved.
                        int port = ProxyAttestor.prefs.getInt("port", 3128);
                        String user = ProxyAttestor.prefs.getString("user", "");
                        String pass = ProxyAttestor.prefs.getString("password", "");
                        ProxyAttestor.proxy = new UpstreamProxy(port, host, user, pass);
                        // A proxy with an empty host or username is discarded.
                        if (ProxyAttestor.proxy.host.isEmpty() ||
                                ProxyAttestor.proxy.username.isEmpty()) {
                            ProxyAttestor.proxy = null;
                        }
                    } catch (Exception ignored) {}
                    if (ProxyAttestor.proxy != null
                            && System.currentTimeMillis() < ProxyAttestor.expiresAt) {
                        // proxy still valid
                    }
                    long backoff = Math.max(0L,
                            ProxyAttestor.backoffUntil - System.currentTimeMillis());
                    ProxyAttestor.prefs.getBoolean("enrolled", false);
                    ProxyAttestor.prefs.getString("key_hash", "unknown");
                    // Renewal starts at once and then runs 30 minutes after each run ends, because
                    // the delay is fixed rather than the rate.
                    ProxyAttestor.executor.scheduleWithFixedDelay(
                            new TaskRunner(6), 0L, 30L, TimeUnit.MINUTES);
                }
                return;
            case 2:
                Context ctx2 = this.context;
                // prefs and currentKey are set before any asset is read, so they are available
                // even when parsing fails.
                ProxyCatalogue.prefs = ctx2.getSharedPreferences(
                        "proxy_directory_v1", Context.MODE_PRIVATE);
                ProxyCatalogue.currentKey =
                        ProxyCatalogue.prefs.getString("confirmed_endpoint", "");
                HostnameVerifier hostnameVerifier = VodSocketFactory.hostnameVerifier;
                try {
                    // The whole asset is copied into memory in 4 KB chunks, because JSONObject
                    // needs the complete text.
                    try (InputStream is = ctx2.getAssets().open("vod_tls_proxies.json");
                            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        JSONObject json = new JSONObject(out.toString("UTF-8"));
                        Map<String, VodRoute> temp = new HashMap<>();
                        // Each top-level key names one route; a node missing host, port or
                        // server_name throws, which abandons the whole map and leaves routes
                        // unchanged.
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            JSONObject node = json.getJSONObject(key);
                            String host = node.getString("host");
                            int port = node.getInt("port");
                            String sni = node.getString("server_name");
                            temp.put(key, new VodRoute(host, port, sni));
                        }
                        // Assigned only after every entry parses, so readers never see a partly
                        // built map.
                        VodSocketFactory.routes =
                                Collections.unmodifiableMap(temp);
                    }
                } catch (Exception e) {
                    Log.e("FenreRenProxy", "Encrypted VOD routes unavailable", e);
                }
                try {
                    try (InputStream is = ctx2.getAssets().open("vod_proxy_bootstrap.json");
                            ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        // Any exception while opening or parsing keeps the previous fallback list.
                        ProxyCatalogue.fallbackProxies =
                                ProxyCatalogue.parseProxyList(out.toString("UTF-8"));
                    }
                } catch (Exception ignored) {}
                try {
                    // With no saved document, an empty JSON array is loaded.
                    ProxyCatalogue.loadDocument(
                            ProxyCatalogue.prefs.getString("document", "[]"));
                    ProxyCatalogue.prefs.getLong("updated", 0L);
                } catch (Exception ignored) {}
                // Refresh starts at once and then runs 15 minutes after each completion.
                ProxyCatalogue.executor.scheduleWithFixedDelay(
                        new TaskRunner(9), 0L, 15L, TimeUnit.MINUTES);
                return;
            case 3:
                Context ctx3 = this.context;
                Handler handler;
                // From API 28 an async handler is used, whose messages are not held back by
                // synchronization barriers.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = HandlerCompat.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Starts mode 4 after 5 to 6 seconds.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms; a jitter of 250
                // gives 5250 ms.
                handler.postDelayed(new BootstrapTask(ctx3, 4), (long) 5000 + jitter);
                return;
            case 4:
                Context ctx4 = this.context;
                TimeUnit unit = TimeUnit.MILLISECONDS;
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                // Zero core threads and a keep-alive of 0 ms let the single worker exit once the
                // queue is empty, so the pool needs no shutdown.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        0, 1, 0L, unit, queue);
                executor.execute(new BootstrapTask(ctx4, 5));
                return;
            case 5:
                Context ctx5 = this.context;
                // Writes on this worker thread with no diagnostics and no forced write.
                ProfileInstaller.writeProfile(ctx5);
                return;
            default:
                Context bc = this.context;
                // The flag is cleared in finally, so it resets even if the query throws.
                AtomicBoolean checking = BatteryOptimizer.checking;
                try {
                    BatteryOptimizer.queryIgnoringBatteryOptimizations(bc);
                } finally {
                    checking.set(false);
                }
                return;
        }
    }

    /**
     * The initializer is not stored; the task is fixed to mode 3, which starts the delayed
     * profile-write chain.
     */
    public BootstrapTask(ProfileInstallerInitializer initializer, Context context) {
        this.mode = 3;
        this.context = context;
    }
}
