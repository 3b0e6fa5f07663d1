/*
 * Builds a configured ExoPlayer, assembles TLS trust from pinned bundled CA roots plus the
 * platform roots, decodes EXIF-rotated bitmaps, and classifies or rewrites playback URLs;
 * subclasses supply metadata decoding behind a buffer check. Trust setup shares static state:
 * addCaCertificate fills a key store, and createTrustManagers reads it back from legacyKeyStore
 * together with trustAlgorithm and provider, so those fields must be set before it runs. The
 * remaining static helpers keep no state and may be called in any order; startUndispatched runs a
 * coroutine block inline on the caller's thread.
 */
package app.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Metadata;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.google.android.gms.internal.measurement.MeasurementUtil;


import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.functions.Function2;


import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.ui.LowQualityListener;
import tv.fenreren.android.ui.PlayerEventListener;
import tv.fenreren.android.ui.IndexedRunnable;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.TimeoutCancellationException;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.internal.TypeIntrinsics;
import state.TimedState;
import app.bridge.TlsSetupTask;
import app.catalog.VideoTrackFilter;
import app.control.SupportUtils;
import kotlin.text.StringsKt;

public abstract class MediaHelper {
    /**
     * Passed, along with trustAlgorithm, to both TrustManagerFactory.getInstance calls in
     * createTrustManagers.
     */
    public static Provider provider;
    /**
     * Must hold the bundled roots before createTrustManagers runs, or that method throws
     * KeyStoreException.
     */
    public static volatile KeyStore legacyKeyStore;
    public static volatile SSLSocketFactory sslSocketFactory;
    public static String trustAlgorithm;
    /**
     * Volatile so a change made on one thread is seen by isTrustSupported on another.
     */
    public static volatile boolean trustDisabled;
    public static volatile TlsSetupTask sourceFactory;

    /**
     * isLifecycle both gates the low-quality mode and is handed to the codec selector and the
     * analytics listener; playerStateListener is reached only through the PlayerEventListener
     * wrapper.
     */
    public static ExoPlayer createPlayer(Context context, boolean isLifecycle, IndexedRunnable playerStateListener) {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // Lets the renderer try another decoder when the first one fails to initialise.
        renderersFactory.setEnableDecoderFallback(true);
        renderersFactory.forceDisableMediaCodecAsynchronousQueueing();
        renderersFactory.setMediaCodecSelector(new VideoTrackFilter(3, isLifecycle));

        DefaultTrackSelector trackController = new DefaultTrackSelector(context);
        // Low quality needs all three conditions; a missing preference reads as false, so it stays
        // off until that flag is stored.
        boolean forceLowQuality = isLifecycle
                && MeasurementUtil.isLowEndDevice(context)
                && context.getSharedPreferences("vod_decoder_preference_v1", 0).getBoolean("low_quality_required", false);

        DefaultTrackSelector.Parameters.Builder trackSelectionParams = trackController.getParameters().buildUpon();
        // Low quality caps tracks at 640x360 and 1.2 Mbps, otherwise at 1280x720 and 3.5 Mbps; the
        // selector only picks tracks within these limits.
        trackSelectionParams.setMaxVideoSize(forceLowQuality ? 640 : 1280, forceLowQuality ? 360 : 720);
        trackSelectionParams.setMaxVideoBitrate(forceLowQuality ? 1_200_000 : 3_500_000);
        // Edits on the builder do nothing until the built parameters are set back on the selector.
        trackController.setParameters(trackSelectionParams.build());

        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, renderersFactory);
        // Builder setters may be called only before build(); each checks that itself.
        playerBuilder.setTrackSelector(trackController);

        // Buffer thresholds in milliseconds, validated against each other before use
        DefaultLoadControl.Builder loadControl = new DefaultLoadControl.Builder();
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // Buffers at least 10 s and at most 30 s, starts playback after 1.5 s and resumes after a
        // rebuffer at 2.5 s; the byte target 16777216 is 16 MiB.
        DefaultLoadControl bufferPolicy = loadControl.setAllocator(allocator).setBufferDurationsMs(10000, 30000, 1500, 2500).setTargetBufferBytes(16777216).build();
        playerBuilder.setLoadControl(bufferPolicy);
        // Seek back and forward both move by 15 s.
        playerBuilder.setSeekBackIncrementMs(15_000L);
        playerBuilder.setSeekForwardIncrementMs(15_000L);

        // All builder setters must run before this; the builder cannot be reused after build().
        ExoPlayer player = playerBuilder.build();
        // Content type 3 is C.AUDIO_CONTENT_TYPE_MOVIE.
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);

        // Receives the same DefaultTrackSelector configured above, plus the low-quality decision.
        player.addAnalyticsListener(new LowQualityListener(forceLowQuality, isLifecycle, trackController, context));
        player.addListener(new PlayerEventListener(1, playerStateListener));
        return player;
    }

    public static final boolean isTrustSupported() {
        // True only from API 24 on and only while trustDisabled is false.
        return Build.VERSION.SDK_INT >= 24 && !trustDisabled;
    }

    /**
     * Loads a certificate from a raw resource, accepts it only if it is a CA whose SHA-256
     * fingerprint matches, and only then stores it; any failure throws before the key store is
     * touched.
     */
    public static void addCaCertificate(FenreRenApplication context, KeyStore keyStore, String alias, int resId, String expectedSha256)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        X509Certificate c;
        try (InputStream caInput = context.getResources().openRawResource(resId)) {
            c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(caInput);
        }
        // getBasicConstraints returns -1 for certificates that are not CAs.
        if (c.getBasicConstraints() < 0) {
            throw new CertificateException("Expected public CA certificate");
        }
        StringBuilder actualSha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(c.getEncoded())) {
            // Masking with 255 keeps negative bytes to two digits, so -1 becomes "ff";
            // expectedSha256 must therefore be 64 lowercase hex characters with no separators.
            actualSha256.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
        }
        if (!expectedSha256.equals(actualSha256.toString())) {
            throw new CertificateException("Public CA fingerprint mismatch");
        }
        // An existing entry under the same alias is replaced.
        keyStore.setCertificateEntry(alias, c);
    }

    // Trusts the system roots together with the bundled legacy roots
    public static TrustManager[] createTrustManagers() throws GeneralSecurityException {
        // Fails early when addCaCertificate's results were never published into legacyKeyStore.
        if (legacyKeyStore == null) {
            throw new KeyStoreException("Legacy roots unavailable");
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustAlgorithm, provider);
        // Initialising with a null key store loads the platform's default roots.
        trustManagerFactory.init((KeyStore) null);
        KeyStore fullKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            // load(null, null) creates an empty store, which must happen before any entry is set.
            fullKeyStore.load(null, null);
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                // Only the first X509TrustManager is used; the method returns from inside the
                // loop.
                if (trustManager instanceof X509TrustManager) {
                    int i = 0;
                    for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        // System roots are aliased system-0, system-1 and so on; a bundled root
                        // with the same alias overwrites one at the copy below.
                        fullKeyStore.setCertificateEntry("system-" + i, certificate);
                        i++;
                    }
                    Enumeration<String> aliases = legacyKeyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String nextElement = aliases.nextElement();
                        fullKeyStore.setCertificateEntry(nextElement, legacyKeyStore.getCertificate(nextElement));
                    }
                    TrustManagerFactory trustManagerFactory2 = TrustManagerFactory.getInstance(trustAlgorithm, provider);
                    trustManagerFactory2.init(fullKeyStore);
                    // The new managers trust the union of the system roots and the bundled roots.
                    return trustManagerFactory2.getTrustManagers();
                }
            }
            throw new GeneralSecurityException("No X509 trust manager");
        } catch (IOException e) {
            // An IOException from creating the empty store is rethrown as a KeyStoreException.
            throw new KeyStoreException(e);
        }
    }

    /**
     * maxDimension -1 decodes at full size; otherwise a bounds-only pass picks a power-of-two
     * sample size before the real decode. Only the first length bytes are decoded as an image, but
     * EXIF is read from the whole array.
     */
    public static Bitmap decodeBitmap(byte[] data, int length, int maxDimension) throws IOException {
        BitmapFactory.Options options;
        if (maxDimension != -1) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, length, options);
            int max = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Halves until the longer side fits: 4000x3000 with a limit of 1024 goes 4000, 2000,
            // 1000, giving sample size 4 and about 1000x750.
            while (max > maxDimension) {
                options.inSampleSize *= 2;
                max /= 2;
            }
        } else {
            options = null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
        if (options != null) {
            options.inSampleSize = 1;
        }
        // Undecodable data is reported as a malformed container, not a null return.
        if (bitmap == null) {
            throw ParserException.createForMalformedContainer("Could not decode image data", new IllegalStateException());
        }
        ExifInterface exifReader;
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data)) {
            exifReader = new ExifInterface(byteArrayInputStream);
        }
        String tag = exifReader.getAttribute("Orientation");
        int orientation = 1;
        // A missing or non-numeric Orientation keeps 1, which leads to no rotation.
        if (tag != null) {
            try {
                orientation = exifReader.getAttributeInt("Orientation", 1);
            } catch (NumberFormatException unused) {
            }
        }
        int rotation = 0;
        // Values 6 and 7 rotate 90 degrees, 5 and 8 rotate 270, 3 and 4 rotate 180; every other
        // value leaves the bitmap as decoded.
        switch (orientation) {
            case 6:
            case 7:
                rotation = 90;
                break;
            case 5:
            case 8:
                rotation = 270;
                break;
            case 3:
            case 4:
                rotation = 180;
                break;
        }
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotation);
            // For 90 or 270 degrees the returned bitmap has width and height swapped.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    // Turns a same-origin live playlist URL into its direct transport stream URL
    public static String rewriteLiveUrl(String url, String baseUrl) {
        try {
            URI uri = new URI(url);
            URI baseUri = new URI(baseUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String rawPath = uri.getRawPath();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && host.equalsIgnoreCase(baseUri.getHost()) && uri.getPort() == baseUri.getPort()
                    && uri.getRawQuery() == null && uri.getRawFragment() == null && uri.getRawUserInfo() == null
                    && rawPath != null && rawPath.matches("/live/[^/]+/[^/]+/[0-9]+\\.m3u8")) {
                // With no query or fragment, the matched path ends the string, so cutting five
                // characters removes exactly ".m3u8".
                return url.substring(0, url.length() - 5) + ".ts";
            }
        } catch (Exception unused) {
        }
        // Any parse failure or non-matching URL comes back unchanged.
        return url;
    }

    /**
     * Matches case-insensitively against the page host or one of three fixed hosts; a null
     * pageHost is compared as the empty string.
     */
    public static boolean isTrustedHost(String host, String pageHost) {
        if (host == null) {
            return false;
        }
        Locale locale = Locale.ROOT;
        String lowerCase = host.toLowerCase(locale);
        return lowerCase.equals((pageHost == null ? "" : pageHost).toLowerCase(locale))
                || lowerCase.equals("media-one.example")
                || lowerCase.equals("media-two.example")
                || lowerCase.equals("media-three.example");
    }

    // Decides whether a request belongs to media playback rather than page assets
    public static boolean isMediaRequest(String url, String pageUrl) {
        try {
            // URI.create throws IllegalArgumentException on malformed input, which the catch turns
            // into false.
            URI uri = URI.create(url);
            URI pageUri = pageUrl == null ? null : URI.create(pageUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            if (host != null && path != null && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && !StringsKt.isBlank(host)) {
                boolean isTrustedHost = isTrustedHost(host, pageUri != null ? pageUri.getHost() : null);
                // Images, styles, subtitles, fonts and one fixed embed script count as static
                // assets, which keeps them out of the page-resource case.
                boolean isStaticAsset = path.matches("(?i).*\\.(?:svg|png|jpe?g|gif|webp|ico|css|vtt|srt|woff2?|ttf)$") || path.equals("/embed/f59d610a61063c7ef3ccdc1fd40d2ae6.js");
                // Page resources need a trusted host: the page's own path, anything under /embed/,
                // any .js file, or the resolve endpoint.
                boolean isPageResource = isTrustedHost && !isStaticAsset && ((pageUri != null && path.equals(pageUri.getPath())) || path.startsWith("/embed/") || path.endsWith(".js") || path.equals("/api/v1/resolve"));
                // These host names are compared case-sensitively, unlike isTrustedHost, which
                // lowercases.
                boolean isScriptCdn = host.equals("cdn.jsdelivr.net") || host.equals("cdnjs.cloudflare.com") || host.equals("unpkg.com");
                boolean mentionsHls = path.toLowerCase(Locale.ROOT).contains("hls.js");
                boolean result = false;
                // For example, a path like /npm/hls.js/dist/hls.min.js on one of these CDNs counts
                // as media.
                boolean isHlsLibrary = isScriptCdn && mentionsHls && path.endsWith(".js");
                // Segment, playlist, video, wasm and the listed PHP endpoints are accepted from
                // any host; these suffix checks are case-sensitive.
                if (isPageResource || isHlsLibrary || path.endsWith(".m3u8") || path.endsWith(".ts") || path.endsWith(".m4s") || path.endsWith(".mp4") || path.endsWith(".wasm") || path.endsWith("/generate.php") || path.endsWith("/api.php") || path.endsWith("/vs_src.php")) {
                    result = true;
                }
                return result;
            }
            return false;
        } catch (IllegalArgumentException unused) {
            return false;
        }
    }

    /**
     * Called only by decode, after the buffer checks pass.
     */
    public abstract Metadata decodeBuffer(TimedState timedState, ByteBuffer byteBuffer);

    public abstract void release();

    // Maps 0..4 to 1..5, anything else to 0
    public static int shiftUp(int i) {
        switch (i) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                return 0;
        }
    }

    public Metadata decode(TimedState metadataInputBuffer) {
        ByteBuffer byteBuffer = metadataInputBuffer.data;
        // Throws NullPointerException at once when the buffer's data is null.
        byteBuffer.getClass();
        // Subclasses may index array() directly, because the data starts at position 0 and array
        // offset 0.
        Assertions.checkArgument(byteBuffer.position() == 0 && byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0);
        return decodeBuffer(metadataInputBuffer, byteBuffer);
    }

    // Returns the code whose zero-based position equals the given value, or 1 if none does
    public static int lookupCode(int i) {
        // Codes 1 to 3 sit at positions 0 to 2, so lookupCode(2) returns 3 and lookupCode(5) falls
        // through to 1.
        int[] codes = {1, 2, 3};
        for (int index = 0; index < 3; index++) {
            int code = codes[index];
            int position = code - 1;
            if (code == 0) {
                throw null;
            }
            if (position == i) {
                return code;
            }
        }
        return 1;
    }

    // Runs the block in the coroutine without dispatching and returns its result or the suspended marker
    public static final Object startUndispatched(ScopeCoroutine coroutine, boolean handleCancel, ScopeCoroutine receiver, Function2 function) {
        try {
            Object result;
            try {
                if (function instanceof SuspendLambda) {
                    TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, 2);
                    result = function.invoke(receiver, coroutine);
                } else {
                    result = SupportUtils.callUndispatched(function, receiver, coroutine);
                }
            } catch (Throwable failure) {
                // A throw from the block is wrapped so it goes through the same completion path as
                // a normal result.
                result = new CompletedExceptionally(failure, false);
            }
            CoroutineSingletons suspendState = CoroutineSingletons.COROUTINE_SUSPENDED;
            if (result == suspendState) {
                return suspendState;
            }
            // Returns the suspended marker while children are still running, so the caller waits
            // for completion instead of taking the result now.
            Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
            if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                return suspendState;
            }
            if (state instanceof CompletedExceptionally) {
                Throwable cause;
                // Rethrows the completion cause unless handleCancel is false and the cause is this
                // coroutine's own timeout; in that case the block's own failure is thrown, or its
                // result is returned.
                if (handleCancel || !((cause = ((CompletedExceptionally) state).cause) instanceof TimeoutCancellationException) || ((TimeoutCancellationException) cause).coroutine != coroutine) {
                    throw ((CompletedExceptionally) state).cause;
                }
                if (result instanceof CompletedExceptionally) {
                    throw ((CompletedExceptionally) result).cause;
                }
                return result;
            }
            // Strips the job's internal state wrapper to give the plain result.
            return JobSupportKt.unboxState(state);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; the return type only lets the call appear
            // after throw.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is erased, so the cast never fails; T is inferred as RuntimeException at the call site, so
     * checked exceptions need no throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
