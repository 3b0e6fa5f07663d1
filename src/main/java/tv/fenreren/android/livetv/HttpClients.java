/*
 * Configures the shared OkHttp clients once, at class load. All three come from one bootstrap
 * client through newBuilder, so they share its connection pool. Both clients that add a
 * ProviderFallbackInterceptor get the same PoolConfig instance.
 */
package tv.fenreren.android.livetv;

import java.util.concurrent.ConcurrentHashMap;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Three shared HTTP clients built from a single base client. Each variant is derived
 * from the base client's builder and applies its own interceptors and timeouts.
 */
public abstract class HttpClients {

    public static final OkHttpClient longPollClient;
    public static final OkHttpClient shortClient;
    public static final OkHttpClient pollClient;

    static {
        OkHttpClient.Builder base = new OkHttpClient.Builder();
        base.retryOnConnectionFailure(true);
        TimeUnit unit = TimeUnit.SECONDS;
        base.connectTimeout(8L, TimeUnit.SECONDS);
        base.readTimeout(8L, unit);
        base.writeTimeout(8L, unit);
        base.followRedirects(false);
        base.followSslRedirects(false);
        // The pool keeps up to 8 idle connections, each for at most 2 minutes.
        base.connectionPool(new ConnectionPool(8, 2L, TimeUnit.MINUTES));
        OkHttpClient bootstrap = new OkHttpClient(base);

        config.PoolConfig poolConfig = new config.PoolConfig();

        OkHttpClient.Builder longPollBuilder = bootstrap.newBuilder();
        List longPollInterceptors = longPollBuilder.interceptors();
        // Application interceptors run in list order, so OriginPolicyInterceptor sees each request
        // before ProviderFallbackInterceptor does.
        longPollInterceptors.add(new OriginPolicyInterceptor());
        longPollBuilder.networkInterceptors().add(new RedirectInterceptor());
        longPollInterceptors.add(new ProviderFallbackInterceptor(poolConfig, 4, 120, false));
        // Only the write timeout changes here; connect and read stay at 8 seconds and redirects
        // stay off, as in the base.
        longPollBuilder.writeTimeout(12L, unit);
        longPollClient = new OkHttpClient(longPollBuilder);

        OkHttpClient.Builder shortBuilder = bootstrap.newBuilder();
        // No interceptors: this client keeps the base settings apart from a 5-second write
        // timeout.
        shortBuilder.writeTimeout(5L, unit);
        shortClient = new OkHttpClient(shortBuilder);

        OkHttpClient.Builder pollBuilder = bootstrap.newBuilder();
        List pollInterceptors = pollBuilder.interceptors();
        pollInterceptors.add(new OriginPolicyInterceptor());
        pollBuilder.networkInterceptors().add(new RedirectInterceptor());
        pollInterceptors.add(new ProviderFallbackInterceptor(poolConfig, 10, 30, true));
        pollBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        pollBuilder.readTimeout(30L, unit);
        // Unlike the other two, this client follows HTTP and HTTPS redirects itself, in addition
        // to having the RedirectInterceptor.
        pollBuilder.followRedirects(true);
        pollBuilder.followSslRedirects(true);
        pollClient = new OkHttpClient(pollBuilder);
        ConcurrentHashMap sharedMap = app.proxy.StreamProxy.blockedUntil;
    }
}
