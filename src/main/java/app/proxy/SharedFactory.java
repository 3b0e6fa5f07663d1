/*
 * Implements many unrelated interfaces in one class, and only a() and construct() read the kind
 * field. The other methods act the same for every instance. They cover a subtitle parser factory
 * for nine MIME types with cue replacement rules, a Gson number strategy and object constructor,
 * an always-empty media chunk iterator, and an OkHttp callback that clears a shared
 * request-in-flight flag. The rest are a single-thread executor provider, logging hooks and small
 * lookups. The static presets with kinds 21 to 29 each select one configuration value in a().
 */
package app.proxy;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.net.RequestTracker;

import androidx.media3.common.Format;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.dvb.DvbParser;
import androidx.media3.extractor.text.pgs.PgsParser;
import androidx.media3.extractor.text.ssa.SsaParser;
import androidx.media3.extractor.text.subrip.SubripParser;
import androidx.media3.extractor.text.ttml.TtmlParser;
import androidx.media3.extractor.text.tx3g.Tx3gParser;
import androidx.media3.extractor.text.vobsub.VobsubParser;
import androidx.media3.extractor.text.webvtt.Mp4WebvttParser;
import androidx.media3.extractor.text.webvtt.WebvttParser;

import com.google.android.datatransport.runtime.SafeLoggingExecutor;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberStrategy;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.android.gms.internal.measurement.a7_2;
import com.google.android.gms.internal.measurement.a8_2;
import com.google.android.gms.internal.measurement.c7_2;
import com.google.android.gms.internal.measurement.f9_2;
import com.google.android.gms.internal.measurement.g7_2;
import com.google.android.gms.internal.measurement.g9_2;
import com.google.android.gms.internal.measurement.h7_2;
import com.google.android.gms.internal.measurement.h9_2;
import com.google.android.gms.internal.measurement.i7_2;
import com.google.android.gms.internal.measurement.y7_2;
import com.google.android.gms.internal.measurement.z7_2;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.posthog.internal.PropertyType;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

public final class SharedFactory implements c1.l_2, ObjectConstructor, j7.i0_2, Loader.Loadable, SubtitleParser.Factory, Callback, h4.d_2, javax.inject.Provider,
        j1.g_2, ToNumberStrategy, n3.b_2, MediaChunkIterator {

    /**
     * Presets for a(): kinds 21 to 23 give Boolean, 24 and 27 give String, 25 and 26 give Integer,
     * and 28 and 29 give Long.
     */
    public static final SharedFactory DEFAULT_FLAG_A = new SharedFactory(21);
    public static final SharedFactory DEFAULT_FLAG_B = new SharedFactory(22);
    public static final SharedFactory DEFAULT_FLAG_C = new SharedFactory(23);
    public static final SharedFactory STRING_CONFIG_A = new SharedFactory(24);
    public static final SharedFactory INT_CONFIG_A = new SharedFactory(25);
    public static final SharedFactory INT_CONFIG_B = new SharedFactory(26);
    public static final SharedFactory STRING_CONFIG_B = new SharedFactory(27);
    public static final SharedFactory LONG_CONFIG_A = new SharedFactory(28);
    public static final SharedFactory LONG_CONFIG_B = new SharedFactory(29);
    public final int kind;

    @Override
    public Object get() {
        // Each call builds and wraps a new single-thread executor. Nothing is cached, so two calls
        // give two threads.
        return new SafeLoggingExecutor(Executors.newSingleThreadExecutor());
    }

    public SharedFactory(int kind) {
        this.kind = kind;
    }

    /**
     * The tag is ignored, so this constructor acts the same as the one-argument form.
     */
    public SharedFactory(int kind, Object tag) {
        this.kind = kind;
    }

    /**
     * Null input gives null. Any string other than "flag", "person" or "cohort", e.g. "group",
     * falls back to PERSON.
     */
    public static PropertyType parseGroupType(String value) {
        if (value != null) {
            switch (value) {
                case "flag":
                    return PropertyType.FLAG;
                case "person":
                    return PropertyType.PERSON;
                case "cohort":
                    return PropertyType.COHORT;
                default:
                    return PropertyType.PERSON;
            }
        }

        return null;
    }

    @Override
    public long f(long value) {
        return value;
    }

    @Override
    public Object a() {
        // Kind 29, and any kind not listed, goes to the default branch. Cases 25 and 26 narrow a
        // Long to int by keeping its low 32 bits, e.g. 4294967297L becomes 1.
        switch (this.kind) {
            case 21: {
                h7_2 flags = (h7_2) g7_2.v.u.u;
                boolean enabled = (Boolean) i7_2.b.b();
                return Boolean.valueOf(enabled);
            }
            case 22: {
                z7_2 flags = (z7_2) y7_2.v.u.u;
                boolean enabled = (Boolean) a8_2.a.b();
                return Boolean.valueOf(enabled);
            }
            case 23: {
                List defaults = o4.e0_2.a;
                g9_2 flags = (g9_2) f9_2.v.u.u;
                // Unlike kinds 21 and 22, which unbox and so would throw NullPointerException on a
                // null value, this case returns the Boolean reference as it is.
                return (Boolean) h9_2.a.b();
            }
            case 24: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (String) c7_2.e.b();
            }
            case 25: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (int) ((Long) c7_2.o0.b()).longValue();
            }
            case 26: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (int) ((Long) c7_2.r.b()).longValue();
            }
            case 27: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (String) c7_2.M.b();
            }
            case 28: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (Long) c7_2.A.b();
            }
            default: {
                List defaults = o4.e0_2.a;
                a7_2.v.get();
                return (Long) c7_2.L.b();
            }
        }
    }

    @Override
    public void load() {
        // SntpClient.NtpTimeLoadable.load (library code merged in by R8).
        // A double-checked initialisation. The flag is tested under the inner lock, the value is
        // computed outside it, and then value and flag are published together. The outer lock
        // stops two callers computing at once.
        // Locks, flag and offset are SntpClient's private statics; SntpClient.initialize(Loader,
        // callback) is the public way to run this load.
        throw new UnsupportedOperationException("library internal: SntpClient's NTP state is not public in Media3 1.8.0");
    }

    /**
     * No-op, and load() throws before doing any work.
     */
    @Override
    public void cancelLoad() {
    }

    @Override
    public void onFailure(Call call, IOException error) {
        // Both callbacks clear the shared inFlight flag, so another request can start whether this
        // one failed or got a response. onResponse closes the body without reading it.
        RequestTracker.inFlight.set(false);
    }

    @Override
    public boolean supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        boolean supported;
        // The same nine MIME types are handled by create() and getCueReplacementBehavior(). A null
        // sampleMimeType is unsupported, because Objects.equals handles null.
        if (!Objects.equals(mimeType, "text/x-ssa") && !Objects.equals(mimeType, "text/vtt") && !Objects.equals(mimeType, "application/x-mp4-vtt") && !Objects.equals(mimeType, "application/x-subrip") && !Objects.equals(mimeType, "application/x-quicktime-tx3g") && !Objects.equals(mimeType, "application/pgs") && !Objects.equals(mimeType, "application/vobsub") && !Objects.equals(mimeType, "application/dvbsubs") && !Objects.equals(mimeType, "application/ttml+xml")) {
            supported = false;
        } else {
            supported = true;
        }

        return supported;
    }

    @Override
    public SubtitleParser create(Format format) {
        String mimeType = format.sampleMimeType;
        List initializationData = format.initializationData;
        // Only DVB, tx3g, SSA and VobSub parsers receive the format's initialization data. A null
        // or unlisted MIME type reaches the IllegalArgumentException, so supportsFormat should be
        // checked first.
        if (mimeType != null) {
            switch (mimeType) {
                case "application/dvbsubs":
                    return new DvbParser(initializationData);
                case "application/pgs":
                    return new PgsParser();
                case "application/x-mp4-vtt":
                    return new Mp4WebvttParser();
                case "text/vtt":
                    return new WebvttParser();
                case "application/x-quicktime-tx3g":
                    return new Tx3gParser(initializationData);
                case "text/x-ssa":
                    return new SsaParser(initializationData);
                case "application/vobsub":
                    return new VobsubParser(initializationData);
                case "application/x-subrip":
                    return new SubripParser();
                case "application/ttml+xml":
                    return new TtmlParser();
                default:
                    break;
            }
        }

        throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
    }

    @Override
    public int getCueReplacementBehavior(Format format) {
        String mimeType = format.sampleMimeType;
        if (mimeType != null) {
            // In Media3, 1 is CUE_REPLACEMENT_BEHAVIOR_MERGE and 2 is
            // CUE_REPLACEMENT_BEHAVIOR_REPLACE. Bitmap formats, MP4 WebVTT and tx3g replace cues,
            // while text WebVTT, SSA, SubRip and TTML merge them.
            switch (mimeType) {
                case "application/dvbsubs":
                case "application/pgs":
                case "application/x-mp4-vtt":
                    return 2;
                case "text/vtt":
                    return 1;
                case "application/x-quicktime-tx3g":
                    return 2;
                case "text/x-ssa":
                    return 1;
                case "application/vobsub":
                    return 2;
                case "application/x-subrip":
                case "application/ttml+xml":
                    return 1;
                default:
                    break;
            }
        }

        throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
    }

    @Override
    public Number readNumber(JsonReader reader) throws IOException {
        // Tries the narrowest type first, e.g. "42" gives Integer 42, "3000000000" overflows int
        // and gives Long, and "1.5" gives Double. NaN or infinity passes only on a lenient reader,
        // and text none of the three can parse throws JsonParseException with the reader path.
        String text = reader.nextString();
        try {
            Intrinsics.checkNotNull(text);
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                Intrinsics.checkNotNull(text);
                return Long.parseLong(text);
            } catch (NumberFormatException e1) {
                double value;
                try {
                    Intrinsics.checkNotNull(text);
                    value = Double.parseDouble(text);
                    if ((Double.isInfinite(value) || Double.isNaN(value)) && !reader.isLenient()) {
                        throw new MalformedJsonException("JSON forbids NaN and infinities: " + value + "; at path " + reader.getPreviousPath());
                    }
                } catch (NumberFormatException e2) {
                    throw new JsonParseException(new StringBuilder("Cannot parse ").append(text).append("; at path ").append(reader.getPreviousPath()).toString(), e2);
                }

                return value;
            }
        }
    }

    @Override
    public long getChunkStartTimeUs() {
        // Always-empty iterator: isEnded is true, next() returns false, reset() does nothing, and
        // every chunk accessor throws NoSuchElementException.
        throw new NoSuchElementException();
    }

    @Override
    public long getChunkEndTimeUs() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean isEnded() {
        return true;
    }

    @Override
    public DataSpec getDataSpec() {
        throw new NoSuchElementException();
    }

    @Override
    public void l(String message) {
        // Only checks that the message is non-null and logs nothing, while n() below writes at
        // WARN under the "PostHog" tag.
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public Object construct() {
        int kind = this.kind;
        Object result;
        // Kind 4 gives an ArrayDeque and kind 5 a ConcurrentHashMap. Any other kind, including the
        // presets 21 to 29, gives a LinkedTreeMap built with true.
        if (kind == 4) {
            result = new ArrayDeque<>();
        } else if (kind == 5) {
            result = new ConcurrentHashMap<>();
        } else {
            result = new LinkedTreeMap(true);
        }

        return result;
    }

    @Override
    public void k(Bundle bundle) {
        // Only writes a debug line when that level is loggable for the tag. The bundle is never
        // read.
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", (Throwable) null);
        }
    }

    public static final boolean isMainThread() {
        // A thread with no Looper gets null from myLooper(), so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public void n(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.println(Log.WARN, "PostHog", message);
    }

    public static boolean isKnownEvent(String event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Linear scan over every event name, comparing exact, case-sensitive strings.
        com.posthog.PostHogEventName[] values = com.posthog.PostHogEventName.values();
        int count = values.length;

        for (int index = 0; index < count; ++index) {
            if (values[index].getEvent().equals(event)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
        RequestTracker.inFlight.set(false);
    }

    @Override
    public g0.i_2 t(Context context, String moduleId, h4.c_2 versions) {
        // The first lookup is stored in a, and a nonzero value sets c to -1. Otherwise a second
        // lookup with true is stored in b, and c becomes 1 only if that value is nonzero. When
        // both are zero, c keeps its initial value.
        g0.i_2 selection = new g0.i_2();
        int version = versions.j(context, moduleId);
        selection.a = version;
        if (version != 0) {
            selection.c = -1;
        } else {
            version = versions.y(context, moduleId, true);
            selection.b = version;
            if (version != 0) {
                selection.c = 1;
            }
        }

        return selection;
    }
}
