/*
 * Holds the process-wide playback proxy mode, the last recorded route description and the
 * preferences the mode loads from, alongside a set of static helpers. loadProxyMode must run
 * before mode reflects saved settings. recordProxyRoute and recordVodRoute both overwrite
 * lastProxyInfo, and recordProxyRoute also updates ProxyCatalogue's preferred key under that
 * class's lock. The other helpers keep no state: they build media DataSpecs, classify player error
 * messages, escape bytes, collect error details into a Bundle, parse font-family XML and
 * compressed mesh boxes, decode Base64 resource arrays, strip CMCD query parameters, normalize
 * language tags and convert values to and from the n_2 types. Subclasses implement the abstract
 * atomic operations on AbstractResolvableFuture fields.
 */
package app.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.R;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.datastore.preferences.protobuf.ByteString;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import kotlinx.coroutines.Deferred;

import com.google.android.gms.internal.measurement.d_2;
import com.google.android.gms.internal.measurement.e_2;
import com.google.android.gms.internal.measurement.g_2;
import com.google.android.gms.internal.measurement.k_2;
import com.google.android.gms.internal.measurement.n_2;
import com.google.android.gms.internal.measurement.o_2;
import com.google.android.gms.internal.measurement.q_2;
import com.google.android.gms.internal.measurement.y3_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Inflater;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import callbacks.CompletionCallback;
import androidx.concurrent.futures.AbstractResolvableFuture;
import tv.fenreren.android.livetv.ProviderFallbackInterceptor;

/**
 * Playback proxy state and shared helpers. Subclasses supply the atomic
 * field operations used by {@link BaseFuture}.
 */
public abstract class ProxyUtils {

    // Proxy mode in the range 0..2; 2 turns the proxy off.
    public static volatile int mode;
    /**
     * Human-readable description of the latest route. recordProxyRoute and recordVodRoute replace
     * it wholesale, and it is volatile so readers on other threads see the newest string.
     */
    public static volatile String lastProxyInfo = "No proxy connection recorded in this app session.";
    /**
     * Set once by loadProxyMode; being non-null doubles as the already-loaded flag.
     */
    public static SharedPreferences prefs;

    public static ListenableFuture toListenableFuture(final Deferred delegate) {
        // A failure while registering the completion callback is delivered as the future's
        // exception rather than thrown to the caller (getFuture does that).
        return CallbackToFutureAdapter.getFuture(spec -> {
            // The callback receives the completer and the deferred; the returned string only
            // labels the future in its toString output.
            delegate.invokeOnCompletion(new CompletionCallback(1, spec, delegate));
            return "Deferred.asListenableFuture";
        });
    }

    public static DataSpec buildDataSpec(Representation baseUrl, String chunkbaseUrl, RangedUri segment, int httpMethod) {
        Map<String, String> httpRequestHeader = Collections.emptyMap();
        // The request URI resolves the segment against chunkbaseUrl. The cache key instead falls
        // back to resolving the segment against the representation's first base URL, which must
        // exist when getCacheKey() is null.
        Uri uri = segment.resolveUri(chunkbaseUrl);
        // Position and length come straight from the segment; the request is a plain GET (method
        // constant 1) with no body and no headers.
        long position = segment.start;
        long length = segment.length;
        String cacheKey = baseUrl.getCacheKey();
        String key = cacheKey == null
            ? segment.resolveUri(baseUrl.baseUrls.get(0).url).toString()
            : cacheKey;
        // Fails with IllegalStateException if resolution produced a null URI.
        Assertions.checkStateNotNull(uri, "The uri must be set.");
        // The last argument is the DataSpec flags.
        return new DataSpec.Builder().setUri(uri)
            .setUriPositionOffset(0L)
            .setHttpMethod(1)
            .setHttpBody(null)
            .setHttpRequestHeaders(ImmutableMap.of())
            .setPosition(position)
            .setLength(length)
            .setKey(key)
            .setFlags(httpMethod).build();
    }

    /**
     * Order matters: any nonzero errorType, or a message containing HTTP, wins first.
     * NETWORK_CONNECTION_TIMEOUT is tested before the broader NETWORK, so errorType 0 with
     * ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT gives network_timeout rather than network.
     * Substring checks come before the exact matches, and msg must be non-null.
     */
    public static String classifyError(int errorType, String msg) {
        boolean isHttpError =
            errorType != 0 || msg.contains("HTTP");
        if (isHttpError)
            return "http";
        if (msg.contains("NETWORK_CONNECTION_TIMEOUT"))
            return "network_timeout";
        if (msg.contains("NETWORK"))
            return "network";
        if (msg.contains("DECOD") || msg.contains("CODEC"))
            return "decoder";
        if (msg.contains("PARSING"))
            return "stream_format";
        if (msg.contains("DRM"))
            return "drm";
        if (msg.equals("black_video_frames"))
            return "black_video";
        if (msg.equals("no_playable_video_track"))
            return "missing_video_track";
        if (msg.equals("no_video_frame"))
            return "first_frame_timeout";
        if (msg.equals("short_or_empty_stream"))
            return "early_stream_end";
        if (msg.equals("webview_renderer_gone"))
            return "webview_renderer";
        return "other";
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Produces a C-style escaped form. The listed control characters, the backslash and both
     * quotes get named escapes, printable ASCII 0x20..0x7e stays as itself, and every other byte
     * becomes a three-digit octal escape.
     */
    public static String escapeBytes(ByteString
        input) {
        StringBuilder builder = new StringBuilder(input.size());
        for (int i = 0; i < input.size(); i++) {
            byte b = input.byteAt(i);
            switch (b) {
                // Java does not recognize \a or \v, apparently.
                case 0x07:
                    builder.append("\\a");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                case 0x0b:
                    builder.append("\\v");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                default:
                    // Bytes are signed, so 0x80..0xff arrive negative and fall through to the
                    // octal branch.
                    if (b >= 0x20 && b <= 0x7e) {
                        builder.append((char) b);
                    } else {
                        builder.append('\\');
                        // Unsigned shifts with masks take the byte's top 2 bits, middle 3 bits and
                        // low 3 bits. Byte 0xff (-1) gives digits 3, 7, 7, written \377, and 0x7f
                        // gives \177.
                        builder.append((char) ('0' + ((b >>> 6) & 3)));
                        builder.append((char) ('0' + ((b >>> 3) & 7)));
                        builder.append((char) ('0' + (b & 7)));
                    }
                    break;
            }
        }
        return builder.toString();
    }

    public static Bundle buildErrorBundle(Throwable error) {
        Bundle extras = new Bundle();

        StringBuilder causeChain = new StringBuilder();
        StringBuilder errorFrames = new StringBuilder();
        Throwable current = error;
        int depth;
        // At most 8 throwables are visited, starting with error itself.
        for (depth = 0; current != null && depth < 8; current = current.getCause(), depth++) {
            if (causeChain.length() > 0)
                causeChain.append(" > ");
            causeChain.append(current.getClass().getSimpleName());

            // Overwritten on each step, so cause_class ends as the deepest class visited;
            // player_error_code and http_status likewise keep the deepest match.
            extras.putString("cause_class", current.getClass().getSimpleName());
            if (current instanceof PlaybackException)
                extras.putInt("player_error_code", ((PlaybackException) current).errorCode);
            if (current instanceof HttpDataSource.InvalidResponseCodeException)
                extras.putInt("http_status", ((HttpDataSource.InvalidResponseCodeException) current).responseCode);

            StackTraceElement[] stackTrace = current.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                // Frames stop being added once the text passes 1200 characters, so the buffer
                // exceeds that by at most one line and later throwables add none. The
                // 1500-character cut below only trims an unusually long last line.
                if (errorFrames.length() > 1200) {
                    break;
                }
                errorFrames.append(stackTraceElement.getClassName()).append('.').append(stackTraceElement.getMethodName()).append(':').append(stackTraceElement.getLineNumber()).append('\n');
            }

            // Stops at a throwable that reports itself as its own cause, which would otherwise
            // repeat until the depth limit.
            if (current.getCause() == current)
                break;
        }
        // A positive status from the provider interceptor replaces any http_status found in the
        // chain.
        int directStatus = ProviderFallbackInterceptor.providerHttpStatus(error);
        if (directStatus > 0) {
            extras.putInt("http_status", directStatus);
        }
        // Both strings are cut to fixed maxima: 500 characters for the chain and 1500 for the
        // frames.
        extras.putString("cause_chain", causeChain.substring(0, Math.min(500, causeChain.length())));
        extras.putString("error_frames", errorFrames.substring(0, Math.min(1500, errorFrames.length())));

        return extras;
    }

    public static void recordProxyRoute(String reason, UpstreamProxy proxy, long startedInSession) {
        // Prefer this route unless it already failed in the same catalogue generation.
        synchronized (ProxyCatalogue.class) {
            // The generation read and the key write happen under the ProxyCatalogue class lock. A
            // route started before the last refresh leaves the preferred key as it is.
            if (startedInSession == ProxyCatalogue.lastRefresh
                && !ProxyCatalogue.cooldowns.containsKey(ProxyCatalogue.keyOf(proxy))) {
                ProxyCatalogue.currentKey = ProxyCatalogue.keyOf(proxy);
            }
        }
        // The label depends only on whether the username equals ProxyAttestor.SHARED_USER;
        // lastProxyInfo is replaced even when the preferred key stays unchanged.
        String credentialKind = proxy.username.equals(ProxyAttestor.SHARED_USER)
            ? "Shared credential"
            : "Device credential";
        lastProxyInfo = reason + "\nProxy: " + proxy.host + ":" + proxy.port + "\n" + credentialKind + ": " + proxy.username;
    }

    public static void recordVodRoute(String reason, UpstreamProxy proxy) {
        // Unlike recordProxyRoute, leaves the catalogue untouched and omits the username.
        lastProxyInfo = reason + "\nProxy: " + proxy.host + ":" + proxy.port + "\nVOD playback route";
    }

    public static synchronized void loadProxyMode(Context context) {
        // Runs once per process: the method is synchronized and returns early once prefs is set,
        // so later contexts are ignored.
        if (prefs != null)
            return;
        prefs = context.getApplicationContext().getSharedPreferences("playback_proxy_settings", Context.MODE_PRIVATE);
        int saved = prefs.getInt("mode", 0);
        // A stored value outside 0..2 falls back to 0; for example, a saved 5 becomes mode 0.
        mode = saved >= 0 && saved <= 2 ? saved : 0;
    }

    /** The name ProxyModeChangeListener uses for loadProxyMode(Context). */
    public static void ensureLoaded(Context context) {
        loadProxyMode(context);
    }

    public static FontResourcesParserCompat.FamilyResourceEntry parseFontFamily(
        XmlResourceParser parser, Resources resources)
        throws IOException, XmlPullParserException {
        int type;
        // Advances to the first start tag; reaching the end of the document first throws below.
        while ((type = parser.next()) != XmlPullParser.START_TAG
            && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        // require throws unless the current event is a font-family start tag.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            TypedArray array = resources.obtainAttributes(
                Xml.asAttributeSet(parser), R.styleable.FontFamily);
            String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
            String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
            String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
            String fallbackQuery = null;
            // Attribute defaults are no certificate array (0), fetch strategy 1 and fetch timeout
            // 500; the system font family may be null.
            int certArray = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
            int defaultWeight = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
            int defaultItalic =
                array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
            String defaultVariationSettings =
                array.getString(R.styleable.FontFamily_fontProviderSystemFontFamily);
            array.recycle();
            // Authority, package and query together make a downloadable-font provider entry; if
            // any one is missing, parsing falls through to listing font files.
            if (authority != null && providerPackage != null && query != null) {
                // Skip to the tag end.
                while (parser.next() != XmlPullParser.END_TAG) {
                    skipElement(parser);
                }
                // A zero certificate resource yields an empty list.
                List<List<byte[]>> cert = loadBase64Arrays(resources, certArray);
                FontRequest fallbackRequest = null;
                if (fallbackQuery != null) {
                    fallbackRequest = new FontRequest(
                        authority, providerPackage, fallbackQuery, cert);
                }
                // androidx.core 1.13 has no fallback request: strategy, timeout and system family follow.
                return new FontResourcesParserCompat.ProviderResourceEntry(
                    new FontRequest(authority, providerPackage, query, cert),
                    defaultWeight,
                    defaultItalic,
                    defaultVariationSettings);
            }

            List<FontResourcesParserCompat.FontFileResourceEntry> fonts = new ArrayList<>();
            // Loops until the font-family end tag; text and other events that are not start tags
            // are skipped.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("font")) {
                    TypedArray fontArray = resources.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);

                    // Each attribute prefers the app-namespace value and falls back to the android
                    // one when the app value is absent.
                    int weightAttr =
                        fontArray.hasValue(R.styleable.FontFamilyFont_fontWeight)
                            ? R.styleable.FontFamilyFont_fontWeight
                            : R.styleable.FontFamilyFont_android_fontWeight;
                    // Weight defaults to 400 when neither attribute is set.
                    int weight = fontArray.getInt(weightAttr, 400);

                    int slantStyleType;
                    if (fontArray.hasValue(R.styleable.FontFamilyFont_fontStyle)) {
                        slantStyleType = R.styleable.FontFamilyFont_fontStyle;
                    } else {
                        slantStyleType = R.styleable.FontFamilyFont_android_fontStyle;
                    }
                    // Only a style value of 1 counts as italic; the default 0 is upright.
                    boolean isItalic = (1 == fontArray.getInt(slantStyleType, 0));

                    int ttcIndexAttr;
                    if (fontArray.hasValue(R.styleable.FontFamilyFont_ttcIndex)) {
                        ttcIndexAttr = R.styleable.FontFamilyFont_ttcIndex;
                    } else {
                        ttcIndexAttr = R.styleable.FontFamilyFont_android_ttcIndex;
                    }

                    int variationSettingsAttr = fontArray.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)
                        ? R.styleable.FontFamilyFont_fontVariationSettings
                        : R.styleable.FontFamilyFont_android_fontVariationSettings;

                    String variationSettings = fontArray.getString(variationSettingsAttr);
                    int ttcIndex = fontArray.getInt(ttcIndexAttr, 0);

                    int resourceAttr = fontArray.hasValue(R.styleable.FontFamilyFont_font)
                        ? R.styleable.FontFamilyFont_font
                        : R.styleable.FontFamilyFont_android_font;

                    // Both the resource id (0 when absent) and the attribute's string form are
                    // kept in the entry.
                    int resId = fontArray.getResourceId(resourceAttr, 0);
                    String filename = fontArray.getString(resourceAttr);
                    fontArray.recycle();
                    // Skip the child elements. Font elements shouldn't be nested, but skip them if they are.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        skipElement(parser);
                    }
                    fonts.add(new FontResourcesParserCompat.FontFileResourceEntry(filename, weight, isItalic,
                        variationSettings, ttcIndex, resId));
                } else {
                    // Unknown children are skipped together with their whole subtree.
                    skipElement(parser);
                }
            }
            // A family with no font children yields null rather than an empty entry.
            if (fonts.isEmpty()) {
                return null;
            }
            return new FontResourcesParserCompat.FontFamilyFilesResourceEntry(
                fonts.toArray(new FontResourcesParserCompat.FontFileResourceEntry[0]));
        } else {
            skipElement(parser);
        }
        return null;
    }

    public static ArrayList<Object> parseBoxEntries(ParsableByteArray data) {
        // Only a leading byte of 0 is accepted. The next 7 bytes are skipped unread, and the int
        // that follows selects the payload encoding.
        if (data.readUnsignedByte() != 0)
            return null;
        data.skipBytes(7);
        int version = data.readInt();
        // 'dfl8': deflate-compressed payload; 'raw ': uncompressed payload.
        if (version == 1684433976) {
            ParsableByteArray uncompressed = new ParsableByteArray();
            // nowrap mode inflates raw deflate data with no zlib header; end() in finally releases
            // the inflater's native memory even if inflate throws.
            Inflater inflater = new Inflater(true);
            boolean success;
            try {
                success = Util.inflate(data, uncompressed, inflater);
            } finally {
                inflater.end();
            }
            if (!success)
                return null;
            // From here on, the child boxes are read from the inflated bytes.
            data = uncompressed;
        } else if (version != 1918990112)
            return null;

        ArrayList<Object> entries = new ArrayList<>();
        int position = data.getPosition();
        int limit = data.limit();
        // Walks child boxes back to back. Each box starts with a size that includes its own
        // header, and the next box begins at position + size.
        while (position < limit) {
            int size = data.readInt();
            int entryEnd = position + size;
            // Rejects a zero, negative or overflowing size and any box that runs past limit. For
            // example, position 0, size 20 and limit 16 give entryEnd 20 > 16, so the result is
            // null.
            if (entryEnd <= position || entryEnd > limit)
                return null;
            // 'mesh' child box
            if (data.readInt() == 1835365224) {
                // This int is passed to decodeEntry as the coordinate count, and a value above
                // 10000 is treated as invalid.
                int vertexCount = data.readInt();
                Object entry = vertexCount > 10000 ? null
                    : decodeEntry(data, vertexCount);
                if (entry == null)
                    return null;
                entries.add(entry);
            }
            // Jumps to the box end whatever was read, so boxes of other types are skipped and the
            // reader lands on the next box regardless of how much decodeEntry consumed.
            data.setPosition(entryEnd);
            position = entryEnd;
        }
        return entries;
    }

    /**
     * Reads coordinateCount floats as a lookup table, then a vertex count capped at 32000, then
     * bit-packed indices starting at the reader's current byte.
     */
    private static Object decodeEntry(ParsableByteArray entry, int coordinateCount) {
        float[] coordinates = new float[coordinateCount];
        for (int i = 0; i < coordinateCount; i++) {
            coordinates[i] = Float.intBitsToFloat(entry.readInt());
        }
        int vertexCount = entry.readInt();
        if (vertexCount > 32000)
            return null;

        double log2 = Math.log(2.0);
        // Index width is ceil(log2(2 * coordinateCount)) bits, wide enough for a zigzag delta; for
        // example, 100 coordinates give ceil(log2 200) = 8 bits.
        int bits = (int) Math.ceil(Math.log(coordinateCount * 2.0) / log2);
        byte[] bytes = entry.getData();
        ParsableBitArray bitBuffer = new ParsableBitArray(bytes, bytes.length);
        // The bit reader shares the byte array and starts where the byte reader stopped, converted
        // to a bit offset.
        bitBuffer.setPosition(entry.getPosition() * 8);
        float[] uncompressedVertices = new float[vertexCount * 5];
        int[] mins = new int[5];
        int out = 0;
        // Each vertex component is a zigzag-encoded delta into the coordinate table.
        for (int i = 0; i < vertexCount; i++) {
            for (int c = 0; c < 5; c++) {
                // Each of the 5 components keeps its own running index in mins, so each delta is
                // relative to the same component of the previous vertex.
                int value = mins[c];
                int num = bitBuffer.readBits(bits);
                // Zigzag decode maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2; for example, num 3 gives 1
                // ^ -1 = -2.
                value += (num >> 1 ^ -(num & 1));
                // An index outside the coordinate table rejects the whole entry.
                if (value >= coordinateCount || value < 0)
                    return null;
                uncompressedVertices[out++] = coordinates[value];
                mins[c] = value;
            }
        }

        // Rounds up to the next byte boundary; + binds before &, so bit 83 becomes 90 & ~7 = 88.
        bitBuffer.setPosition(bitBuffer.getPosition() + 7 & ~7);

        int attributeCount = bitBuffer.readBits(32);
        Object[] attributes = new Object[attributeCount];
        for (int i = 0; i < attributeCount; i++) {
            int id = bitBuffer.readBits(8);
            int dimensions = bitBuffer.readBits(8);
            // Each attribute starts with an 8-bit id and 8-bit dimensions, then a 32-bit index
            // count capped at 128000.
            int index = bitBuffer.readBits(32);
            if (index > 128000)
                return null;
            // Index width here is ceil(log2(2 * vertexCount)) bits, for deltas into the decoded
            // vertex list.
            int decodedBits = (int) Math.ceil(Math.log(vertexCount * 2.0) / log2);
            float[] positions = new float[index * 3];
            float[] texCoords = new float[index * 2];
            int sourceIndex = 0;

            for (int j = 0; j < index; j++) {
                int decodedInput = bitBuffer.readBits(decodedBits);
                int delta = decodedInput >> 1 ^ -(decodedInput & 1);
                sourceIndex += delta;
                // The running index must stay inside the vertex list. Each vertex holds 5 floats,
                // split into 3 position values and 2 texture values.
                if (sourceIndex < 0 || sourceIndex >= vertexCount)
                    return null;
                int pos = j * 3;
                int src = sourceIndex * 5;
                positions[pos] = uncompressedVertices[src];
                positions[pos + 1] = uncompressedVertices[src + 1];
                positions[pos + 2] = uncompressedVertices[src + 2];
                int outIdx = j * 2;
                texCoords[outIdx] = uncompressedVertices[src + 3];
                texCoords[outIdx + 1] = uncompressedVertices[src + 4];
            }

            throw new UnsupportedOperationException("library internal: Projection.SubMesh (spherical video) is not public in Media3 1.8.0");
        }
        throw new UnsupportedOperationException("library internal: Projection.Mesh (spherical video) is not public in Media3 1.8.0");
    }

    /**
     * Accepts either an array of string-array references (one list per referenced array) or a
     * single string array (one list). Which form applies is judged from element 0 only.
     */
    public static List<List<byte[]>> loadBase64Arrays(Resources resources, int resourceId) {
        // 0 means no resource and gives an empty list.
        if (resourceId == 0) {
            return Collections.emptyList();
        }
        TypedArray typedArray = resources.obtainTypedArray(resourceId);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> result = new ArrayList<>();
            if (typedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    int certId = typedArray.getResourceId(i, 0);
                    // Elements that are not references (id 0) are skipped.
                    if (certId != 0) {
                        String[] array = resources.getStringArray(certId);
                        List<byte[]> byteVersion = new ArrayList<>();
                        for (String element : array) {
                            byteVersion.add(Base64.decode(element, Base64.DEFAULT));
                        }
                        result.add(byteVersion);
                    }
                }
            } else {
                String[] array = resources.getStringArray(resourceId);
                List<byte[]> byteVersion = new ArrayList<>();
                for (String element : array) {
                    byteVersion.add(Base64.decode(element, Base64.DEFAULT));
                }
                result.add(byteVersion);
            }
            return result;
        } finally {
            // recycle in finally returns the TypedArray even when decoding throws.
            typedArray.recycle();
        }
    }

    /**
     * Must be called with the parser on a start tag. It counts nesting until the matching end tag;
     * for example, <a><b/></a> goes 1, 2, 1, 0 and stops after </a>.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int parserDepth = 1;
        while (parserDepth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    parserDepth++;
                    break;
                case XmlPullParser.END_TAG:
                    parserDepth--;
                    break;
            }
        }
    }

    public static Uri stripCmcdParam(Uri uri) {
        // Only a URI with a CMCD parameter is rebuilt, even one whose value is empty; otherwise
        // the same Uri is returned.
        String cmcdJson = uri.getQueryParameter("CMCD");
        if (cmcdJson != null) {
            Uri.Builder mediaUri = uri.buildUpon();
            mediaUri.clearQuery();
            // The query is rebuilt from scratch, keeping every other parameter with all of its
            // values.
            for (String paramName : uri.getQueryParameterNames()) {
                if (!paramName.equals("CMCD")) {
                    for (String paramValue : uri.getQueryParameters(paramName)) {
                        mediaUri.appendQueryParameter(paramName, paramValue);
                    }
                }

            }
            uri = mediaUri.build();
        }
        return uri;
    }

    public static String normalizeLanguageTag(String languageTag) {
        if (languageTag == null) {
            return "";
        }
        // Lowercases, turns underscores into dashes and splits at the first dash only, so the
        // region and any further subtags stay together as one suffix. For example, EN_us becomes
        // en plus suffix us, giving en-us when en normalizes to itself.
        String[] dashNormalizedLanguageTag = languageTag.toLowerCase(Locale.ROOT).replace('_', '-').split("-", 2);
        String normalizedLanguageCode = Util.normalizeLanguageCode(dashNormalizedLanguageTag[0]);
        // An empty primary code yields an empty string and drops any suffix.
        if (normalizedLanguageCode.isEmpty()) {
            return "";
        }
        String suffix = dashNormalizedLanguageTag.length == 2 ? "-" + dashNormalizedLanguageTag[1] : "";
        return normalizedLanguageCode + suffix;
    }

    /**
     * Wraps Java values recursively: null gives n_2.c, a String gives q_2, Double, Long and
     * Integer each give a g_2 holding a double, Boolean gives e_2, Map gives k_2 and List gives
     * d_2. Any other type throws IllegalArgumentException.
     */
    public static n_2 toProtoValue(Object object) {
        if (object == null) {
            return n_2.c;
        }
        if (object instanceof String) {
            return new q_2((String) object);
        }
        if (object instanceof Double) {
            return new g_2((Double) object);
        }
        if (object instanceof Long) {
            return new g_2(((Long) object).doubleValue());
        }
        if (object instanceof Integer) {
            return new g_2(((Integer) object).doubleValue());
        }
        if (object instanceof Boolean) {
            return new e_2((Boolean) object);
        }
        if (object instanceof Map) {
            k_2 mapValue = new k_2();
            for (Object key : ((Map) object).keySet()) {
                n_2 entryValue = toProtoValue(((Map) object).get(key));
                // Entries with a null key are dropped, although their value is still converted
                // first; other non-String keys use toString().
                if (key != null) {
                    mapValue.k(key instanceof String ? (String) key : key.toString(), entryValue);
                }
            }
            return mapValue;
        }
        if (object instanceof List) {
            d_2 listValue = new d_2();
            for (Object o : (List) object) {
                n_2 elementValue = toProtoValue(o);
                // Inserting at the current size appends, so list order is kept.
                listValue.r( /* position= */ listValue.p(), elementValue);
            }
            return listValue;
        }
        throw new IllegalArgumentException("Invalid value type");
    }

    public static n_2 fromProtoEntity(y3_2 entity) {
        if (entity == null) {
            return n_2.b;
        }
        // Dispatches on x() minus one; only results 1 to 4 are handled, and anything else throws.
        switch (entity.x() - 1) {
            case 1:
                // When r() is false, the first case falls back to n_2.i, while the next two cases
                // wrap null.
                return entity.r()
                    ? new q_2(entity.s())
                    :
                    n_2.i;
            case 2:
                return entity.v()
                    ? new g_2(entity.w())
                    : new g_2(null);
            case 3:
                return entity.t()
                    ? new e_2(entity.u())
                    : new e_2(null);
            case 4:
                List<y3_2> seg = entity.p();
                List<n_2> elements = new ArrayList<>();
                for (y3_2 mem : seg) {
                    // Members are converted recursively in order, and a null member maps to n_2.b.
                    elements.add(fromProtoEntity(mem));
                }
                String entityId = entity.q();
                return new o_2(entityId, elements);
            default:
                throw new IllegalArgumentException("Unknown type found. Cannot convert entity");
        }
    }

    // Atomic field operations on a future's listeners, value and waiters. The listener and waiter
    // types (AbstractResolvableFuture.Listener/Waiter) are not public in androidx.concurrent, so
    // they are typed Object here; nothing in the app calls these.
    public abstract boolean casListeners(AbstractResolvableFuture future, Object expect, Object update);

    public abstract boolean casValue(AbstractResolvableFuture future, Object expect, Object update);

    public abstract boolean casWaiters(AbstractResolvableFuture future, Object expect, Object update);

    public abstract Object getListeners(AbstractResolvableFuture future);

    public abstract Object getWaiters(AbstractResolvableFuture future);

    public abstract void setNext(Object waiter, Object next);

    public abstract void setThread(Object waiter, Thread thread);

}
