// Stand-in for an unidentified SDK's type (the push registrar; DispatchRunnable kinds 8/9 only), under
// the name its caller uses: only the members called. No caller edited.
package j7;

import java.io.File;

import kotlin.Lazy;

/**
 * Push registration state: g the stored subscription, h whether it changed since the last upload,
 * k/l/m the retry counter, next retry time and back-off flag, p_2 the file it is persisted in.
 */
public class w0_2 {
    public final Config a;
    public final TokenSource d;
    public volatile p0_2 g;
    public volatile boolean h;
    public int k;
    public long l;
    public boolean m;
    public final Lazy<File> p_2;
    /** How many registrations were requested, and whether the last one was forced. */
    public int registrations;
    public boolean lastForced;

    public w0_2(Config config, TokenSource tokens, Lazy<File> file) {
        this.a = config;
        this.d = tokens;
        this.p_2 = file;
    }

    /** The stored subscription, or null. */
    public p0_2 d() {
        return g;
    }

    /** Requests a registration upload; force also when nothing changed. */
    public synchronized void a(boolean force) {
        registrations++;
        lastForced = force;
    }

    /** The SDK configuration parts the registrar reads: its serializer (c()) and logger (x). */
    public static final class Config {
        public final i0_2 x;
        private final m1_2 serializer = new m1_2();

        public Config(i0_2 logger) {
            this.x = logger;
        }

        public m1_2 c() {
            return serializer;
        }
    }

    /** Supplies the current push token (i()), or null. */
    public interface TokenSource {
        String i();
    }
}
