/*
 * Static helpers shared across the app. They cover int conversion and parsing, localization of
 * genre and label strings, and conversion of values into typed attribute maps such as stringValue,
 * intValue and kvlistValue. They also set up crash reporting, wrap Kotlin coroutine intrinsics,
 * handle PostHog file and log messages, classify failures, build player views and manage a shared
 * JSON state file. readSharedState and updateSharedState both go through transactSharedState,
 * which holds a thread lock and a file lock while it reads the file, lets a JsonValueReader edit
 * it and writes back only changed JSON. Two volatile fields hold process-wide state: whether crash
 * reporting is ready, and the loaded player script.
 */
package app.control;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.posthog.PostHogConfig;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import com.google.firebase.FirebaseOptions;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import com.google.common.primitives.Ints;
import app.proxy.SharedFactory;
import app.reflect.Descriptor;
import kotlin.sequences.SequencesKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.text.StringsKt;
import kotlin.Pair;
import app.updater.UpdateDownloader;
import com.google.common.base.Preconditions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function2;

import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.R;
import tv.fenreren.android.livetv.FocusHelper;

public abstract class SupportUtils {
    /**
     * Set only after every crash key is attached; volatile so other threads see it without taking
     * initCrashReporting's lock.
     */
    public static volatile boolean crashReportingReady;
    /**
     * Holds the player defaults script once it is read, so later calls skip the asset read.
     */
    public static volatile String playerDefaultsScript;

    public abstract SupportUtils bindTo(Descriptor descriptor, SharedFactory sharedFactory);

    /**
     * Empty input returns the shared immutable empty list. Otherwise it returns a fixed-size
     * List<Integer> view backed by the varargs array, e.g. listOf(3, 5) gives [3, 5].
     */
    public static List listOf(int... iArr) {
        if (iArr.length == 0) {
            return Collections.EMPTY_LIST;
        }
        return Ints.asList(iArr);
    }

    /**
     * Returns the cached script when present. Otherwise it reads the whole
     * player_audio_defaults.js asset in 4 KB chunks, decodes it as UTF-8, caches it and returns
     * it. Both streams close even when reading throws, and an IOException reaches the caller with
     * nothing cached.
     */
    public static String loadPlayerDefaults(WebView webView) throws IOException {
        String str = playerDefaultsScript;
        if (str != null) {
            return str;
        }
        try (InputStream open = webView.getContext().getAssets().open("player_audio_defaults.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = open.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            String str2 = new String(output.toByteArray(), StandardCharsets.UTF_8);
            playerDefaultsScript = str2;
            return str2;
        }
    }

    /**
     * Synchronized, and it returns at once after one success. A missing Firebase configuration
     * logs a warning, and a runtime or linkage error is logged; both leave the flag false, so a
     * later call tries again. The flag is set only after every custom key, so it means all keys
     * were attached.
     */
    public static synchronized void initCrashReporting(FenreRenApplication fenreRenApplication) {
        if (crashReportingReady) {
            return;
        }
        try {
            if (FirebaseOptions.fromResource(fenreRenApplication) == null) {
                Log.w("FenreRenCrashReporting", "Firebase configuration unavailable");
                return;
            }
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("process", UpdateDownloader.getProcessName());
            firebaseCrashlytics.setCustomKey("sdk_process", UpdateDownloader.isSdkProcess(fenreRenApplication));
            firebaseCrashlytics.setCustomKey("app_version", "1.2.125");
            firebaseCrashlytics.setCustomKey("installed_package", fenreRenApplication.getPackageName());
            firebaseCrashlytics.setCustomKey("build_fingerprint", Build.FINGERPRINT);
            firebaseCrashlytics.setCustomKey("device_hardware", Build.HARDWARE);
            String[] strArr = Build.SUPPORTED_ABIS;
            // Only the first entry of SUPPORTED_ABIS, the device's preferred ABI, is reported; an
            // empty array becomes "unknown".
            firebaseCrashlytics.setCustomKey("supported_abis", strArr.length == 0 ? "unknown" : strArr[0]);
            crashReportingReady = true;
        } catch (RuntimeException | LinkageError e) {
            Log.e("FenreRenCrashReporting", "Crash reporting initialization failed", e);
        }
    }

    /**
     * Casts, then compares the result with the original; a mismatch means the value was out of int
     * range and throws IllegalArgumentException. For example, 2147483648L casts to -2147483648,
     * which differs, so it throws.
     */
    public static int toIntChecked(long j) {
        int i = (int) j;
        Preconditions.checkArgument(i == j, "Out of range: %s", j);
        return i;
    }

    /**
     * Clamps instead of throwing: 3000000000L gives Integer.MAX_VALUE, -3000000000L gives
     * Integer.MIN_VALUE, and in-range values cast unchanged.
     */
    public static int toIntSaturated(long j) {
        if (j > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (j < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int) j;
    }

    /**
     * Builds a one-key map that names the value's kind, recursing into lists and maps. Null gives
     * null, and Date values are formatted by FocusHelper.formatDate. Any unmatched type falls back
     * to its toString() under stringValue.
     */
    public static Map toAnyValue(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return MapsKt.mapOf(new Pair("stringValue", obj));
        }
        if (obj instanceof Boolean) {
            return MapsKt.mapOf(new Pair("boolValue", obj));
        }
        // Double and Float are tested before the general Number case, so they go to
        // doubleToAttributeValue and not down the integer path.
        if (obj instanceof Double) {
            return doubleToAttributeValue(((Number) obj).doubleValue());
        }
        if (obj instanceof Float) {
            // The float is widened to double, so 0.1f is sent as 0.10000000149011612.
            return doubleToAttributeValue(((Number) obj).floatValue());
        }
        if (obj instanceof Number) {
            // Other numbers are truncated to long and sent as a decimal string, e.g. 42L or 7.9 as
            // a BigDecimal both give intValue "42" or "7".
            return MapsKt.mapOf(new Pair("intValue", String.valueOf(((Number) obj).longValue())));
        }
        if (obj instanceof List) {
            ArrayList arrayList = new ArrayList();
            // Elements that convert to null are dropped, so [1, null, "a"] gives two values.
            for (Object obj2 : (List) obj) {
                Map anyValue = toAnyValue(obj2);
                if (anyValue != null) {
                    arrayList.add(anyValue);
                }
            }
            return MapsKt.mapOf(new Pair("arrayValue", MapsKt.mapOf(new Pair("values", arrayList))));
        }
        if (obj instanceof Map) {
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Only entries with String keys and non-null values are kept, in insertion order.
                if ((key instanceof String) && value != null) {
                    linkedHashMap.put(key, value);
                }
            }
            // toKeyValueList converts each kept value by calling back into this method.
            return MapsKt.mapOf(new Pair("kvlistValue", MapsKt.mapOf(new Pair("values", toKeyValueList(linkedHashMap)))));
        }
        if (obj instanceof Date) {
            return MapsKt.mapOf(new Pair("stringValue", FocusHelper.formatDate((Date) obj)));
        }
        return MapsKt.mapOf(new Pair("stringValue", obj.toString()));
    }

    /**
     * NaN and the two infinities go out as strings, e.g. 1 / 0.0 gives stringValue "Infinity".
     * Every finite value stays a Double under doubleValue.
     */
    public static Map doubleToAttributeValue(double d) {
        if (Double.isNaN(d)) {
            return MapsKt.mapOf(new Pair("stringValue", "NaN"));
        }
        String str = null;
        if (Double.isInfinite(d)) {
            if (d > 0.0d) {
                str = "Infinity";
            } else {
                str = "-Infinity";
            }
            return MapsKt.mapOf(new Pair("stringValue", str));
        }
        return MapsKt.mapOf(new Pair("doubleValue", Double.valueOf(d)));
    }

    /**
     * Walks a snapshot of the keys in insertion order and emits {key, value} maps. Null values are
     * skipped, and so are values that toAnyValue turns into null. Each key is cast to String, so
     * any other key type throws ClassCastException; toAnyValue filters those out before calling.
     */
    public static ArrayList toKeyValueList(LinkedHashMap linkedHashMap) {
        ArrayList arrayList = new ArrayList(linkedHashMap.size());
        Iterator it = CollectionsKt.toList(linkedHashMap.keySet()).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            Object obj = linkedHashMap.get(str);
            if (obj != null) {
                Map anyValue = toAnyValue(obj);
                if (anyValue != null) {
                    arrayList.add(MapsKt.mapOf(new Pair("key", str), new Pair("value", anyValue)));
                }
            }
        }
        return arrayList;
    }

    /**
     * Splits on " • ", translates each part and rejoins with the same separator, e.g. "Drama •
     * Crime" becomes the two localized names. split drops trailing empty parts, and a null str
     * throws NullPointerException.
     */
    public static String localizeGenres(Context context, String str) {
        String[] split = str.split(" • ");
        StringBuilder sb = new StringBuilder();
        for (String str2 : split) {
            if (sb.length() > 0) {
                sb.append(" • ");
            }
            sb.append(translateGenre(context, str2));
        }
        return sb.toString();
    }

    /**
     * Maps known English labels (genres, content kinds, placeholders and a retry message) to
     * string resources in the context's locale. Null becomes an empty string, and an unknown label
     * comes back unchanged. Matching is exact and case-sensitive, so "MOVIE" and "Movie" use
     * different resources.
     */
    public static String translateGenre(Context context, String str) {
        if (str == null) {
            return "";
        }
        switch (str) {
            case "Action":
                return context.getString(R.string.genre_action);
            case "Adventure":
                return context.getString(R.string.genre_adventure);
            case "Animation":
                return context.getString(R.string.genre_animation);
            case "Biography":
                return context.getString(R.string.genre_biography);
            case "Comedy":
                return context.getString(R.string.genre_comedy);
            case "Crime":
                return context.getString(R.string.genre_crime);
            case "Documentary":
                return context.getString(R.string.genre_documentary);
            case "Drama":
                return context.getString(R.string.genre_drama);
            case "Couldn\u2019t load episodes. Tap to retry.":
                return context.getString(R.string.episodes_retry);
            case "Family":
                return context.getString(R.string.genre_family);
            case "Fantasy":
                return context.getString(R.string.genre_fantasy);
            case "History":
                return context.getString(R.string.genre_history);
            case "Horror":
                return context.getString(R.string.genre_horror);
            case "MOVIE":
                return context.getString(R.string.kind_movie);
            case "Movie":
                return context.getString(R.string.movie);
            case "Musical":
                return context.getString(R.string.genre_musical);
            case "Mystery":
                return context.getString(R.string.genre_mystery);
            case "News":
                return context.getString(R.string.genre_news);
            case "No synopsis is available for this title yet.":
                return context.getString(R.string.no_synopsis);
            case "Refresh":
                return context.getString(R.string.refresh);
            case "Reality-TV":
                return context.getString(R.string.genre_reality);
            case "Romance":
                return context.getString(R.string.genre_romance);
            case "Sci-Fi":
                return context.getString(R.string.genre_scifi);
            case "Sport":
                return context.getString(R.string.genre_sport);
            case "TV SHOW":
                return context.getString(R.string.kind_tv);
            case "TV Series":
                return context.getString(R.string.tv_series);
            case "TV Show":
                return context.getString(R.string.tv_show);
            case "Talk-Show":
                return context.getString(R.string.genre_talk);
            case "Thriller":
                return context.getString(R.string.genre_thriller);
            case "Untitled":
                return context.getString(R.string.untitled);
            case "War":
                return context.getString(R.string.genre_war);
            case "Western":
                return context.getString(R.string.genre_western);
            case "Music":
                return context.getString(R.string.genre_music);
            default:
                return str;
        }
    }

    /**
     * Linear search of iArr from index i2 up to, but not including, i3 for value i; returns the
     * first matching index, or -1. The bounds are not checked, so an i3 past the array length
     * throws ArrayIndexOutOfBoundsException unless a match comes first.
     */
    public static int indexOfInt(int[] iArr, int i, int i2, int i3) {
        while (i2 < i3) {
            if (iArr[i2] != i) {
                i2++;
            } else {
                return i2;
            }
        }
        return -1;
    }

    public static int[] toIntArray(Collection collection) {
        // An Ints.asList view is copied straight from its backing range with no boxing (Guava's
        // Ints.toArray does it; the view's fields are private).
        if (collection.getClass() == Ints.asList(0).getClass()) {
            return Ints.toArray(collection);
        }
        // Any other collection is copied through toArray, and each element must be a non-null
        // Number. intValue truncates, so [1L, 2.9] gives {1, 2}, and a null element throws
        // NullPointerException.
        Object[] array = collection.toArray();
        int length = array.length;
        int[] iArr = new int[length];
        for (int i = 0; i < length; i++) {
            Object obj = array[i];
            Objects.requireNonNull(obj);
            iArr[i] = ((Number) obj).intValue();
        }
        return iArr;
    }

    /**
     * Splits a packed ARGB int into a CSS rgba() string, with alpha scaled to 0..1 and shown to
     * three decimals. Locale.US keeps the decimal point a dot, e.g. 0x80FF0000 gives
     * rgba(255,0,0,0.502).
     */
    public static String colorToRgba(int i) {
        Object[] objArr = {Integer.valueOf(Color.red(i)), Integer.valueOf(Color.green(i)), Integer.valueOf(Color.blue(i)), Double.valueOf(Color.alpha(i) / 255.0d)};
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", objArr);
    }

    /**
     * Accepts only an optional leading minus followed by ASCII decimal digits. It returns null for
     * empty input, a lone "-", any other character (including '+', spaces and non-ASCII digits),
     * or a value outside int range. For example, "-2147483648" gives Integer.MIN_VALUE and
     * "2147483648" gives null.
     */
    public static Integer parseIntOrNull(String str) {
        Objects.requireNonNull(str);
        Long value = null;
        // Digits are accumulated as a negative number so that Long.MIN_VALUE fits.
        parse:
        {
            if (str.isEmpty()) {
                break parse;
            }
            boolean negative = str.charAt(0) == '-';
            int index = negative ? 1 : 0;
            if (index == str.length()) {
                break parse;
            }
            char first = str.charAt(index++);
            // Non-ASCII characters are rejected before the lookup. Radix 36 maps letters to
            // 10..35, which the >= 10 check then rejects, leaving only 0 to 9.
            int digit = first < '\u0080' ? Character.digit(first, 36) : -1;
            if (digit < 0 || digit >= 10) {
                break parse;
            }
            long accum = -digit;
            long cap = Long.MIN_VALUE / 10;
            while (index < str.length()) {
                char c = str.charAt(index++);
                digit = c < '\u0080' ? Character.digit(c, 36) : -1;
                // accum below cap means multiplying by 10 would pass Long.MIN_VALUE, so parsing
                // stops.
                if (digit < 0 || digit >= 10 || accum < cap) {
                    break parse;
                }
                accum *= 10;
                // This tests whether accum - digit would fall below Long.MIN_VALUE, written as
                // accum < MIN + digit, which can't overflow itself.
                if (accum < Long.MIN_VALUE + digit) {
                    break parse;
                }
                accum -= digit;
            }
            if (negative) {
                value = accum;
            } else if (accum != Long.MIN_VALUE) {
                value = -accum;
            }
        }
        // A long outside int range fails this round-trip comparison and gives null.
        if (value != null && value.longValue() == value.intValue()) {
            return value.intValue();
        }
        return null;
    }

    /**
     * Packs big-endian: b becomes the high byte, and its sign extension is shifted out. The other
     * bytes are masked to 0..255 so their sign bits can't spill upward, e.g. (0x01, 0x02, 0x03,
     * (byte) 0xFF) gives 0x010203FF.
     */
    public static int packBytesToInt(byte b, byte b2, byte b3, byte b4) {
        return (b << 24) | ((b2 & 255) << 16) | ((b3 & 255) << 8) | (b4 & 255);
    }

    /**
     * Whatever the parameter names suggest, both paths pass the second parameter to function2 as
     * the receiver and resume the first with its result. The coroutine is created but neither
     * started nor intercepted.
     */
    public static Continuation createCoroutine(Continuation continuation, Continuation completion, Function2 function2) {
        if (function2 instanceof BaseContinuationImpl) {
            return ((BaseContinuationImpl) function2).create(completion, continuation);
        }
        // The wrappers for a plain lambda are private to the stdlib; createCoroutineUnintercepted
        // builds the same one (context empty or not).
        return IntrinsicsKt.createCoroutineUnintercepted(function2, completion, continuation);
    }

    /**
     * A continuation that isn't a ContinuationImpl comes back unchanged, so callers can always
     * resume whatever is returned.
     */
    public static Continuation interceptContinuation(Continuation continuation) {
        ContinuationImpl continuationImpl;
        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        } else {
            continuationImpl = null;
        }
        // The cache field is private: ContinuationImpl.intercepted() computes it the same way
        // (the context's ContinuationInterceptor, or itself) and caches it.
        if (continuationImpl != null) {
            continuation = continuationImpl.intercepted();
        }
        return continuation;
    }

    public static Object callUndispatched(Function2 function2, Object obj, Continuation continuation) {
        // The two wrappers (empty context or not) are private to the stdlib;
        // wrapWithContinuationImpl wraps the continuation the same way and invokes function2.
        return IntrinsicsKt.wrapWithContinuationImpl(function2, obj, continuation);
    }

    /**
     * Only a thrown error is logged, through the config's logger and never rethrown; the boolean
     * result of delete is not checked.
     */
    public static void deleteFileLogged(File file, PostHogConfig config) {
        try {
            file.delete();
        } catch (Throwable th) {
            StringBuilder sb = new StringBuilder("Error deleting the file ");
            sb.append(file.getName());
            sb.append(": ");
            sb.append(th);
            sb.append(".");
            config.getLogger().log(sb.toString());
        }
    }

    /**
     * Without this catch, an exception from execute, such as RejectedExecutionException, would
     * reach the caller; here the runnable simply never runs.
     */
    public static final void executeQuietly(Runnable runnable, Executor executor) {
        try {
            executor.execute(runnable);
        } catch (Throwable th) {
            // Failures to schedule the task are ignored.
        }
    }

    /**
     * Returns false both when the file is absent and when exists() throws, e.g. a
     * SecurityException; only the second case is logged.
     */
    public static boolean checkFileExists(PostHogConfig eventSource, File file) {
        boolean z;
        try {
            z = file.exists();
        } catch (Throwable th) {
            StringBuilder sb = new StringBuilder("Error deleting the file ");
            sb.append(file.getName());
            sb.append(": ");
            sb.append(th);
            sb.append(".");
            eventSource.getLogger().log(sb.toString());
            z = false;
        }
        return z;
    }

    /**
     * Copies the entries into a TreeMap so keys come out in natural String order, normalizing each
     * value recursively. For example, {b=1, a={d=2, c=3}} gives {a={c=3, d=2}, b=1}. Keys are cast
     * to String, so any other key type throws.
     */
    public static final TreeMap toSortedTreeMap(LinkedHashMap linkedHashMap) {
        Pair[] pairArr = new Pair[0];
        TreeMap treeMap = new TreeMap();
        MapsKt.putAll(treeMap, pairArr);
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            treeMap.put((String) entry.getKey(), normalizeValue(entry.getValue()));
        }
        return treeMap;
    }

    /**
     * Rewrites nested data into one canonical form. Maps become sorted TreeMaps with non-String
     * keys dropped first, which keeps toSortedTreeMap's cast from failing. Lists and object arrays
     * become ArrayLists of normalized elements. Anything else, including null and primitive
     * arrays, comes back as is.
     */
    public static final Object normalizeValue(Object obj) {
        if (obj instanceof Map) {
            Map map = (Map) obj;
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (entry.getKey() instanceof String) {
                    linkedHashMap.put(entry.getKey(), entry.getValue());
                }
            }
            return toSortedTreeMap(linkedHashMap);
        }
        if (obj instanceof List) {
            Iterable iterable = (Iterable) obj;
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(normalizeValue(it.next()));
            }
            return arrayList;
        }
        if (obj instanceof Object[]) {
            Object[] objArr = (Object[]) obj;
            ArrayList arrayList2 = new ArrayList(objArr.length);
            for (Object obj2 : objArr) {
                arrayList2.add(normalizeValue(obj2));
            }
            return arrayList2;
        }
        return obj;
    }

    /**
     * Logs an integration install failure through the config's logger. Only a missing-class error
     * gets a hint: it names the curtains artifact when any throwable in the cause chain mentions
     * it, and is generic otherwise. All other errors log just the base message.
     */
    public static final void logIntegrationFailure(PostHogConfig eventSource, String str, Throwable th) {
        StringBuilder sb = new StringBuilder("Integration ");
        sb.append(str);
        sb.append(" failed to install: ");
        sb.append(th);
        sb.append(".");
        String sb2 = sb.toString();
        String hint = null;
        if (th instanceof NoClassDefFoundError || th instanceof ClassNotFoundException) {
            // Walk the cause chain of the missing class to see whether curtains is the culprit.
            Set seen = Collections.newSetFromMap(new IdentityHashMap());
            // The SDK's sequence{} lambda and builder are private: generateSequence walks the same
            // chain, stopping at a throwable already seen.
            Iterator sequenceBuilder = SequencesKt.generateSequence(th, cause -> seen.add(cause) ? cause.getCause() : null).iterator();
            hint = "Your build probably excludes an artifact that the PostHog SDK needs.";
            while (sequenceBuilder.hasNext()) {
                // ignoreCase is true, so "curtains" matches in any letter case anywhere in the
                // throwable's toString, which is its class name plus message.
                if (StringsKt.contains(((Throwable) sequenceBuilder.next()).toString(), "curtains", true)) {
                    hint = "Your build excludes the 'com.squareup.curtains:curtains' artifact, which the PostHog SDK needs.";
                    break;
                }
            }
        }
        if (hint == null) {
            eventSource.getLogger().log(sb2);
            return;
        }
        eventSource.getLogger().log(sb2 + " " + hint + " Restore that artifact. Until you do, this integration and every feature that it provides stay off for the whole process.");
    }

    /**
     * The failure category of a VPN step, e.g. reason "timeout", detail
     * "SocketTimeoutException: connect timed out".
     */
    public static final class FailureCategory {
        public final String reason;
        public final String detail;

        public FailureCategory(String reason, String detail) {
            this.reason = reason;
            this.detail = detail;
        }
    }

    /**
     * Classifies a failure by the first known type in its cause chain (at most 20 deep):
     * "timeout", "tls_error", "dns_error", "connect_error", "socket_error", "unexpected_eof",
     * "io_error", "permission_denied", else "error". The detail is the simple class name and
     * message of the failure itself, cut to 200 characters, e.g. "ConnectException: refused".
     */
    public static FailureCategory classifyError(Throwable error) {
        String reason = "error";
        Throwable cause = error;
        // Each level is tested against the types in a fixed order, and the first match ends the
        // walk. So a SocketTimeoutException, which is an InterruptedIOException, reads as timeout,
        // and a ConnectException is tested before the SocketException it extends. A plain
        // IOException only sets io_error and the walk goes on, so a more specific cause deeper
        // down can still replace it. The depth cap also ends a cyclic cause chain.
        for (int depth = 0; cause != null && depth < 20; depth++, cause = cause.getCause()) {
            if (cause instanceof java.io.InterruptedIOException) { reason = "timeout"; break; }
            if (cause instanceof javax.net.ssl.SSLException) { reason = "tls_error"; break; }
            if (cause instanceof java.net.UnknownHostException) { reason = "dns_error"; break; }
            if (cause instanceof java.net.ConnectException) { reason = "connect_error"; break; }
            if (cause instanceof java.net.SocketException) { reason = "socket_error"; break; }
            if (cause instanceof java.io.EOFException) { reason = "unexpected_eof"; break; }
            if (cause instanceof SecurityException) { reason = "permission_denied"; break; }
            if (cause instanceof IOException) reason = "io_error";
        }
        String detail = "";
        // A null error leaves reason "error" and detail empty.
        if (error != null) {
            detail = error.getClass().getSimpleName();
            if (error.getMessage() != null) detail += ": " + error.getMessage();
            if (detail.length() > 200) detail = detail.substring(0, 200);
        }
        return new FailureCategory(reason, detail);
    }

    /**
     * A Media3 PlayerView for the given parent (not attached; the caller adds it). textureView
     * asks for a TextureView surface (used on API 22 and below), which PlayerView only takes from
     * a layout attribute (app:surface_type="texture_view"); the default is a SurfaceView.
     */
    public static androidx.media3.ui.PlayerView inflatePlayerView(android.app.Activity activity, android.view.ViewGroup parent, boolean textureView) {
        if (textureView) {
            // attachToRoot is false, so parent only supplies layout params and nothing is
            // attached.
            return (androidx.media3.ui.PlayerView) activity.getLayoutInflater()
                    .inflate(tv.fenreren.android.R.layout.vod_player_texture, parent, false);
        }
        // This path uses PlayerView's default surface and sizes the view to fill its parent.
        androidx.media3.ui.PlayerView view = new androidx.media3.ui.PlayerView(activity);
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** The JSON file shared by the app's processes, e.g. {"installation_id":"1234…"}. */
    public static File sharedStateFile(Context context) {
        return new File(context.getFilesDir(), "shared_state.json");
    }

    /**
     * Runs reader on the shared state under SharedStateLock (thread lock, then file lock), saves
     * the state when the reader changed it and returns the reader's result, e.g. a new id.
     */
    private static Object transactSharedState(Context context, JsonValueReader reader, String key) throws IOException, org.json.JSONException {
        File file = sharedStateFile(context);
        // Resources close in reverse order: file lock, then file, then thread lock. FileChannel
        // locks are held for the whole process and don't keep out its own threads. So the thread
        // lock covers this process's threads, and the file lock covers other processes.
        try (SharedStateLockRelease ignored = SharedStateLock.beginTransaction();
             java.io.RandomAccessFile access = new java.io.RandomAccessFile(file, "rw");
             java.nio.channels.FileLock lock = SharedStateLock.lockFile(access.getChannel())) {
            // The "rw" mode creates the file if it is missing, and a new file reads as an empty
            // string.
            byte[] bytes = new byte[(int) access.length()];
            access.readFully(bytes);
            String before = new String(bytes, StandardCharsets.UTF_8);
            // Empty or whitespace-only content starts from {}; any other invalid JSON throws
            // JSONException to the caller.
            org.json.JSONObject state = before.trim().isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(before);
            Object result = reader.parse(state);
            String after = state.toString();
            // The write is skipped when the text is unchanged, e.g. when a read finds its key
            // already set. Any text that differs from the compact form, even only in spacing, is
            // rewritten.
            if (!after.equals(before)) {
                byte[] out = after.getBytes(StandardCharsets.UTF_8);
                // The file is truncated first so a shorter document leaves no old bytes behind.
                // sync forces the bytes to disk before the locks are released.
                access.setLength(0);
                access.seek(0);
                access.write(out);
                access.getFD().sync();
            }
            // With a key, the reader's own return is dropped and the key's string value is
            // returned, with an empty or missing value giving null.
            if (key == null) return result;
            String value = state.optString(key, "");
            return value.isEmpty() ? null : value;
        }
    }

    /**
     * The value stored under key in the shared state, or null when absent or unreadable. reader
     * runs first and may fill in derived values (e.g. the install campaign), which are saved.
     */
    public static String readSharedState(Context context, String key, JsonValueReader reader) {
        try {
            // The cast holds because a non-null key makes transactSharedState return a String or
            // null.
            return (String) transactSharedState(context, reader, key);
        } catch (IOException | org.json.JSONException | RuntimeException e) {
            Log.w("FenreRen", "Shared state unreadable", e);
            return null;
        }
    }

    /**
     * Runs reader on the shared state and saves what it changed, returning its result, e.g. the
     * generated installation id. If the state can't be read or saved, reader runs on an empty
     * state, so the value is still produced but not kept.
     */
    public static Object updateSharedState(Context context, JsonValueReader reader) {
        try {
            return transactSharedState(context, reader, null);
        } catch (IOException | org.json.JSONException | RuntimeException e) {
            Log.w("FenreRen", "Shared state not saved", e);
            try {
                // Edits the reader makes to this temporary object are discarded; a JSONException
                // here gives null.
                return reader.parse(new org.json.JSONObject());
            } catch (org.json.JSONException e2) {
                return null;
            }
        }
    }
}
