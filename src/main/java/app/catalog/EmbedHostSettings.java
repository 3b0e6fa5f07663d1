/*
 * Tracks which host embed-player URLs should use and rewrites matching URLs onto it.
 * startHostLookup starts a background task that loads a saved host; resolveEmbedUrl waits briefly
 * for it, fetches the current host from the content service, stores it in memory and preferences,
 * and rewrites the URL through rewriteHost. embedHost, hostUpdatedAt and prefs are shared across
 * threads and changed together under lock.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import app.proxy.HttpFetch;
import app.request.RequestSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tv.fenreren.android.MainActivity;

public abstract class EmbedHostSettings {
    /**
     * Created once by startHostLookup; resolveEmbedUrl waits on it so the saved host can load
     * first.
     */
    public static volatile FutureTask lookupTask;
    public static volatile SharedPreferences prefs;
    public static final Object lock = new Object();
    public static volatile String embedHost = "vidsrc.ir";
    /**
     * System.nanoTime when the most recently applied network fetch started; 0 means none applied
     * yet, which lets the startup task still install the saved host.
     */
    public static long hostUpdatedAt = 0;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(2L, timeUnit);
        builder.readTimeout(2L, timeUnit);
        builder.writeTimeout(3L, timeUnit);
        builder.build();
    }

    public static boolean isVidsrcUrl(String url) {
        try {
            String host = HttpUrl.get(url).host();
            // The dot in the suffix check means a host that only ends in the same letters, with no
            // dot before them, is not matched.
            if (!host.equals("vidsrc.ir") && !host.endsWith(".vidsrc.ir")) {
                return false;
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static synchronized void startHostLookup(MainActivity activity) {
        synchronized (EmbedHostSettings.class) {
            // The method and this block lock the same class object, so the null check and
            // assignment are atomic and any later call does nothing.
            if (lookupTask != null) {
                return;
            }
            Context applicationContext = activity.getApplicationContext();
            lookupTask = new FutureTask(new StartupTask(applicationContext, 0));
            Thread thread = new Thread(lookupTask, "FenreRen embed settings");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static String resolveEmbedUrl(String url) {
        if (!isVidsrcUrl(url)) {
            return url;
        }
        FutureTask futureTask = lookupTask;
        if (futureTask != null) {
            try {
                // Waits at most 2 seconds; a timeout or failure of the startup task is ignored and
                // the lookup goes ahead.
                futureTask.get(2L, TimeUnit.SECONDS);
            } catch (Exception unused) {
            }
        }
        long nanoTime = System.nanoTime();
        try {
            String response = HttpFetch.fetchText("https://content-service.example/live-tv/api/v1/provider-settings", "vod-movie", new RequestSupplier(5), 5000L);
            String host = normalizeHost(new JSONObject(response).getString("embed_domain"));
            synchronized (lock) {
                // Comparing start times means a fetch that began before an already-applied one
                // cannot overwrite its newer result.
                if (nanoTime > hostUpdatedAt) {
                    hostUpdatedAt = nanoTime;
                    embedHost = host;
                    if (prefs != null) {
                        prefs.edit().putString("host", host).apply();
                    }
                }
            }
        } catch (Exception unused2) {
        }
        return rewriteHost(url, embedHost);
    }

    public static String rewriteHost(String url, String host) {
        if (!isVidsrcUrl(url)) {
            return url;
        }
        HttpUrl parsed = HttpUrl.get(url);
        String currentHost = parsed.host();
        // Keep any subdomain prefix and drop the 9-character "vidsrc.ir"
        String subdomain = currentHost.substring(0, currentHost.length() - 9);
        HttpUrl.Builder rewritten = parsed.newBuilder();
        rewritten.host(subdomain + normalizeHost(host));
        HttpUrl result = rewritten.build();
        return result.toString();
    }

    public static String normalizeHost(String host) {
        if (host == null) {
            throw new IllegalArgumentException("Missing host");
        }
        String lowerCase = host.trim().toLowerCase(Locale.ROOT);
        // Each dot-separated label is 1 to 63 letters, digits or inner hyphens and at least two
        // labels are required, so " Example.COM " becomes "example.com" while "localhost" or
        // "a-.com" are rejected.
        if (lowerCase.length() <= 253 && lowerCase.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
            return lowerCase;
        }
        throw new IllegalArgumentException("Invalid host");
    }
}
