package app.bridge;

/**
 * The TLS set-up of the native player (security provider, trust algorithm, legacy key store and
 * socket factory of MediaHelper), run once in the background.
 */
public final class TlsSetupTask implements Runnable {
    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
