package tv.fenreren.android.livetv;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Three shared HTTP clients built from a single base client. Each variant is derived
 * from the base client's builder and applies its own interceptors and timeouts.
 */
public abstract class HttpClients {

    /**
     * The three clients share one bootstrap client's builder state, so each one starts from the
     * same 8 second base timeouts and pool settings.
     */
    public static final f9.b0_2 longPollClient;
    public static final f9.b0_2 shortClient;
    public static final f9.b0_2 pollClient;

    static {
        f9.a0_2 base = new f9.a0_2();
        base.g = true;
        TimeUnit unit = TimeUnit.SECONDS;
        base.b(8L);
        base.e(8L, unit);
        m8.h_2.e("unit", unit);
        base.A = g9.g_2.b("timeout", 8L, unit);
        base.i = false;
        base.j = false;
        base.b = new f3.p(8, 2L, TimeUnit.MINUTES);
        f9.b0_2 bootstrap = new f9.b0_2(base);

        // A single pool config is shared by both fallback interceptors.
        s3.f_2 poolConfig = new s3.f_2(4);

        f9.a0_2 longPollBuilder = bootstrap.a();
        ArrayList longPollInterceptors = longPollBuilder.c;
        longPollInterceptors.add(new OriginPolicyInterceptor());
        longPollBuilder.d.add(new RedirectInterceptor());
        longPollInterceptors.add(new ProviderFallbackInterceptor(poolConfig, 4, 120, false));
        // The long-poll client overrides only this timeout, with 12s.
        longPollBuilder.a(12L, unit);
        longPollClient = new f9.b0_2(longPollBuilder);

        f9.a0_2 shortBuilder = bootstrap.a();
        shortBuilder.a(5L, unit);
        shortClient = new f9.b0_2(shortBuilder);

        f9.a0_2 pollBuilder = bootstrap.a();
        ArrayList pollInterceptors = pollBuilder.c;
        pollInterceptors.add(new OriginPolicyInterceptor());
        pollBuilder.d.add(new RedirectInterceptor());
        pollInterceptors.add(new ProviderFallbackInterceptor(poolConfig, 10, 30, true));
        // The poll client widens the base timeouts to 10s and 30s and sets both flags to true,
        // which the base client set to false.
        pollBuilder.b(10L);
        pollBuilder.e(30L, unit);
        pollBuilder.i = true;
        pollBuilder.j = true;
        pollClient = new f9.b0_2(pollBuilder);
        ConcurrentHashMap sharedMap = ja.d0_2.a;
    }
}
