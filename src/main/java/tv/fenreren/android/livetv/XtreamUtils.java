/*
 * Gathers static helpers, mostly for Xtream-style provider links. parseCredentials reads the
 * get.php query, and baseUrl, urlEncode and buildPlayerApiUrl turn it into API and stream
 * addresses. parseCategories and parseLiveStreams stream provider JSON through JsonReader and
 * readStringValue, and parseLiveStreams hands out Channel objects through a LeaseCallback. The
 * remaining methods stand alone: hex and byte helpers, bounds checks, Kotlin Lazy selection, table
 * definitions, a transport stream clock reader, a shared warm-up future and Typeface loading
 * through temporary files.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.media3.common.util.ParsableByteArray;
import com.google.common.util.concurrent.SettableFuture;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.UnsafeLazyImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import session.ParcelReader;
import sources.EventSource;
import sources.LogSource;
import layoutChangeListener.EventContext;
import tables.TableDefinition;
import tables.ColumnReader;
import tables.ColumnWriter;
import tables.ColumnFilter;
import tables.ColumnSchema;
import tables.LogSchema;
import tables.SnapshotSchema;
import columns.ColumnDef;
import limits.SizeLimit;
import handlers.ErrorHandler;
import app.dispatch.WorkerTask;

public abstract class XtreamUtils {
   /**
    * Assigned by the first getInstance call under the class lock and returned to every later
    * caller.
    */
   public static SettableFuture sharedCache;

   public XtreamUtils() {
      new ConcurrentHashMap();
   }

   /**
    * Reads a top-level JSON array of stream objects and passes one Channel per accepted entry to
    * leaseCallback. The address is liveBase + stream_id + "." + format. For username a, password b
    * and no output, stream 42 becomes the base followed by live/a/b/42.ts, keyed xtream:42.
    */
   public static void parseLiveStreams(String playlistUrl, Reader input, Map categories, PlaylistCancelTracker cancelTracker, LeaseCallback leaseCallback, boolean sort) throws IOException, InterruptedException, URISyntaxException {
       HashMap creds = parseCredentials(playlistUrl);
       String liveBase = baseUrl(playlistUrl) + "live/" + urlEncode((String)creds.get("username")) + "/" + urlEncode((String)creds.get("password")) + "/";
       String format = resolveOutputFormat(creds);
       if (format == null) throw new IOException("Use the provider playlist for this output format");
       JsonReader reader = new JsonReader(input);
       reader.beginArray();

       int added = 0;
       int processed = 0;
       while(reader.hasNext()) {
          cancelTracker.checkCancelled();
          ++processed;
          if (processed > 100000) throw new IOException("Too many channels");

          reader.beginObject();
          String streamId = "";
          String name = "";
          String cat = "";
          String logo = "";

          while(reader.hasNext()) {
             String key = reader.nextName();
             switch (key) {
                case "stream_id":
                   streamId = readStringValue(reader);
                   break;
                case "name":
                   name = readStringValue(reader);
                   break;
                case "category_id":
                   cat = readStringValue(reader);
                   break;
                case "stream_icon":
                   logo = readStringValue(reader);
                   break;
                default:
                   reader.skipValue();
             }
          }

          reader.endObject();
          // Entries whose stream_id is not 1 to 30 ASCII digits are dropped without error. A
          // numeric id reaches here as its text form, so 42 and "42" are treated alike.
          if (streamId.matches("[0-9]{1,30}")) {
             if (name.isEmpty()) name = "Channel " + streamId;

             // The logo is resolved against the playlist URL so relative icon paths work. Any
             // failure during resolving or in the domain policy clears the logo and keeps the
             // channel.
             if (!logo.isEmpty()) {
                try {
                   String absolute = new URL(new URL(playlistUrl), logo).toString();
                   logo = PlaylistDomainPolicy.resolveStreamUrl(playlistUrl, absolute);
                   PlaylistLogger.log(logo);
                } catch (Exception e) {
                   logo = "";
                }
             }

             String groupName = (String)categories.get(cat);
             // When sort is true, channels whose category_id is not a key of categories are
             // skipped. When sort is false, every valid entry is kept, with an empty group for
             // unknown ids.
             if (!(sort && !categories.containsKey(cat))) {
                leaseCallback.accept(new Channel(name, groupName == null ? "" : groupName, "xtream:" + streamId, liveBase + streamId + "." + format, logo));
                ++added;
             }
          }
       }

       reader.endArray();
       // Data after the array is rejected. An empty result is an error only when sort is false,
       // because category filtering can leave nothing.
       if (reader.peek() != JsonToken.END_DOCUMENT) {
          throw new IOException("Trailing provider data");
       } else if (added == 0 && !sort) {
          throw new IOException("No supported live channels");
       }
    }

   /**
    * Any exception, such as a malformed URI or missing credentials, yields false. True needs a
    * get.php link with a non-empty username and password and an output that resolveOutputFormat
    * accepts.
    */
   public static boolean isXtreamUrl(String url) {
      try {
         return resolveOutputFormat(parseCredentials(url)) != null;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes the eight nibbles most significant first, then skips the leading '0' characters,
    * treating value as unsigned. 0x1A gives "0000001a", index 6 and "1a", and -1 gives "ffffffff".
    * Zero is handled up front because otherwise all eight digits would be skipped.
    */
   public static final String toHex(int value) {
      if (value == 0) {
         return "0";
      } else {
         char[] hexDigits = "0123456789abcdef".toCharArray();
         char[] result = new char[]{hexDigits[value >> 28 & 15], hexDigits[value >> 24 & 15], hexDigits[value >> 20 & 15], hexDigits[value >> 16 & 15], hexDigits[value >> 12 & 15], hexDigits[value >> 8 & 15], hexDigits[value >> 4 & 15], hexDigits[value & 15]};

         int index;
         for(index = 0; index < 8 && result[index] == '0'; ++index) {
         }

         if (index < 0) {
            throw new IndexOutOfBoundsException("startIndex: " + index + ", endIndex: 8, size: 8");
         }
         if (index > 8) {
            throw new IllegalArgumentException("startIndex: " + index + " > endIndex: 8");
         }

         return new String(result, index, 8 - index);
      }
   }

   /**
    * JSON null becomes "", and a boolean becomes "true" or "false". Strings and numbers come back
    * as text after ParcelReader.checkValue, while an array or object makes nextString throw.
    */
   public static String readStringValue(JsonReader reader) throws IOException {
      if (reader.peek() == JsonToken.NULL) {
         reader.nextNull();
         return "";
      } else if (reader.peek() == JsonToken.BOOLEAN) {
         return Boolean.toString(reader.nextBoolean());
      } else {
         String value = reader.nextString();
         ParcelReader.checkValue(value);
         return value;
      }
   }

   /**
    * False only for UTF-8 continuation bytes 0x80 to 0xBF, which are -128 to -65 as signed values.
    * 0x80 (-128) gives false, while 0xC3 (-61) gives true.
    */
   public static boolean isUtf8LeadByte(byte value) {
      return value > -65;
   }

   public static String buildPlayerApiUrl(String playlistUrl) throws IOException, URISyntaxException {
      HashMap creds = parseCredentials(playlistUrl);
      return baseUrl(playlistUrl) + "player_api.php?username=" + urlEncode((String)creds.get("username")) + "&password=" + urlEncode((String)creds.get("password"));
   }

   /**
    * A byteCount of 0 returns true. A range that runs past either array throws
    * ArrayIndexOutOfBoundsException instead of returning false.
    */
   public static final boolean rangeEquals(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");

      for(int i = 0; i < byteCount; ++i) {
         if (a[i + aOffset] != b[i + bOffset]) {
            return false;
         }
      }

      return true;
   }

   public static TableDefinition buildEventsTable(EventSource events, EventContext context, String maxRows) {
      return new TableDefinition("events", maxRows, new ColumnDef(10), new ColumnDef(12), new ColumnDef(13), new ColumnDef(14), new ColumnReader(events, 1), new ColumnWriter(events, 1), new ColumnDef(15), new ColumnFilter(context, 1), ColumnSchema.EVENT, new ColumnDef(16), 4096);
   }

   /**
    * Maps category_id to category_name. A missing field stays "", and a repeated id keeps the last
    * name. Each pair passes ParcelReader.checkLength with 128 and 512 before being stored, and
    * more than 2048 entries or trailing data throw IOException.
    */
   public static HashMap parseCategories(PlaylistLimitReader input) throws IOException {
      HashMap categories = new HashMap();
      JsonReader reader = new JsonReader(input);
      reader.beginArray();

      int count = 0;
      while (reader.hasNext()) {
         ++count;
         if (count > 2048) {
            throw new IOException("Too many categories");
         }

         reader.beginObject();
         String id = "";
         String name = "";

         while(reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("category_id")) {
               id = readStringValue(reader);
            } else if (key.equals("category_name")) {
               name = readStringValue(reader);
            } else {
               reader.skipValue();
            }
         }

         reader.endObject();
         ParcelReader.checkLength(128, id);
         ParcelReader.checkLength(512, name);
         categories.put(id, name);
      }

      reader.endArray();
      if (reader.peek() != JsonToken.END_DOCUMENT) {
         throw new IOException("Trailing provider data");
      } else {
         return categories;
      }
   }

   /**
    * OR-ing offset and byteCount sets the sign bit when either one is negative. Comparing size -
    * offset with byteCount avoids overflowing offset + byteCount. For size 10, offset 4 and count
    * 7, 6 < 7 throws.
    */
   public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
      if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
         throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
      }
   }

   public static void checkRadix(int radix) {
      if (2 > radix || radix >= 37) {
         throw new IllegalArgumentException("radix " + radix + " was not in valid range " + (new IntRange(2, 36)));
      }
   }

   /**
    * Orders null before any value. The same reference, including two nulls, is equal without
    * calling compareTo.
    */
   public static int compareNullable(Comparable a, Comparable b) {
      if (a == b) return 0;
      if (a == null) return -1;
      if (b == null) return 1;

      return a.compareTo(b);
   }

   /**
    * The map goes to the MultiListener passed to fetchJson and is returned once fetchJson returns,
    * so its contents come from that listener.
    */
   public static LinkedHashMap fetchLiveCategories(String playlistUrl, PlaylistCancelTracker cancelTracker) throws IOException, URISyntaxException {
      LinkedHashMap result = new LinkedHashMap();
      ParcelReader.fetchJson(buildPlayerApiUrl(playlistUrl) + "&action=get_live_categories", cancelTracker, true, true, new MultiListener(4, result));
      return result;
   }

   /**
    * URLEncoder writes + for a space, and replacing it with %20 keeps spaces right in paths and
    * queries. A literal plus is already %2B, so "a b+c" becomes "a%20b%2Bc".
    */
   public static String urlEncode(String value) throws UnsupportedEncodingException {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
   }

   public static final boolean equalsChar(char value, char other, boolean ignoreCase) {
      if (!ignoreCase) {
         return value == other;
      } else if (value == other) {
         return true;
      } else {
         char upper1 = Character.toUpperCase(value);
         char upper2 = Character.toUpperCase(other);
         return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2);
      }
   }

   /**
    * A missing or empty output, ts or mpegts gives ts, and m3u8 or hls gives m3u8. Any other value
    * gives null, which callers turn into an IOException or false.
    */
   public static String resolveOutputFormat(HashMap creds) {
      String output = (String)creds.get("output");
      if (output == null || output.isEmpty() || "ts".equalsIgnoreCase(output) || "mpegts".equalsIgnoreCase(output)) {
         return "ts";
      } else {
         return !"m3u8".equalsIgnoreCase(output) && !"hls".equalsIgnoreCase(output) ? null : "m3u8";
      }
   }

   public static final boolean isWhitespaceOrSpace(char value) {
      return Character.isWhitespace(value) || Character.isSpaceChar(value);
   }

   /**
    * Dispatches on the ordinal, so it depends on the declared order SYNCHRONIZED, PUBLICATION,
    * NONE.
    */
   public static Lazy createStrategy(LazyThreadSafetyMode type, Function0 options) {
      switch (type.ordinal()) {
         case 0:
            return LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, options);
         case 1:
            return LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, options);

         case 2:
            return new UnsafeLazyImpl(options);

         default:
            throw new NoWhenBranchMatchedException();
      }
   }

   /**
    * The LogSource is built here, but the value it computes is produced only when lazySource is
    * first read.
    */
   public static TableDefinition buildLogsTable(EventSource events, EventContext context, String maxRows) {
      LogSource source = new LogSource(events, 1);
      Lazy lazySource = LazyKt.lazy(source);
      return new TableDefinition("logs", maxRows, new ColumnDef(11), new ColumnDef(17), new ColumnDef(18), new ColumnDef(19), new ColumnReader(events, 2), new ColumnWriter(events, 2), new ColumnDef(20), new ErrorHandler(1, context, lazySource), LogSchema.INSTANCE, null, 6144);
   }

   /**
    * Requires a path ending in /get.php with a query. The raw query is split on & and each pair at
    * its first = before UTF-8 decoding, so encoded separators survive: username=a%26b yields a&b.
    * A key without = maps to "", a repeated key throws, and username and password must both be
    * non-empty.
    */
   public static HashMap parseCredentials(String url) throws IOException, URISyntaxException {
      URI uri = new URI(url);
      PlaylistLogger.log(url);
      if (uri.getPath() != null && uri.getPath().endsWith("/get.php") && uri.getRawQuery() != null) {
         HashMap params = new HashMap();
         String[] pairs = uri.getRawQuery().split("&");

         for (String pair : pairs) {
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], "UTF-8");
            if (params.containsKey(key)) {
               throw new IOException("Duplicate playlist parameter");
            }

            String value = parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
            params.put(key, value);
         }

         if (params.containsKey("username") && !((String)params.get("username")).isEmpty() && params.containsKey("password") && !((String)params.get("password")).isEmpty()) {
            return params;
         } else {
            throw new IOException("Missing provider credentials");
         }
      } else {
         throw new IOException("Not an Xtream playlist link");
      }
   }

   // Reads the 33-bit clock base from the adaptation field of a transport stream packet.
   public static long readTimestamp(ParsableByteArray reader, int packetOffset, int packetSize) {
      reader.setPosition(packetOffset);
      // Five bytes are needed: the four-byte header plus the adaptation field length. Every
      // rejection returns -9223372036854775807, which is Media3's C.TIME_UNSET.
      if (reader.bytesLeft() < 5) {
         return -9223372036854775807L;
      } else {
         int header = reader.readInt();
         // Bit 0x800000 of the big-endian header is the transport error indicator, and a flagged
         // packet is skipped.
         if ((header & 8388608) != 0) {
            return -9223372036854775807L;
         } else if (((header & 2096896) >> 8) != packetSize) {
            return -9223372036854775807L;
         } else {
            boolean adaptationField = (header & 32) != 0;
            if (!adaptationField) {
               return -9223372036854775807L;
            } else {
               int adaptationLength = reader.readUnsignedByte();
               if (adaptationLength >= 7 && reader.bytesLeft() >= 7) {
                  int flags = reader.readUnsignedByte();
                  if ((flags & 16) != 16) {
                     return -9223372036854775807L;
                  } else {
                     byte[] pcr = new byte[6];
                     reader.readBytes(pcr, 0, pcr.length);
                     // The 33-bit base is the first 32 bits shifted left by one, plus the top bit
                     // of the fifth byte; the rest is not read. Bytes 00 00 00 01 80 give (1 << 1)
                     // | 1 = 3.
                     return ((long)(pcr[0] & 255)) << 25 | ((long)(pcr[1] & 255)) << 17 | ((long)(pcr[2] & 255)) << 9 | ((long)(pcr[3] & 255)) << 1 | (long)((pcr[4] & 255) >> 7);
                  }
               } else {
                  return -9223372036854775807L;
               }
            }
         }
      }
   }

   /**
    * Swaps byte order, so 0x11223344 becomes 0x44332211.
    */
   public static final int reverseBytes(int value) {
      return ((value & 255) << 24) | ((value & -16777216) >>> 24) | ((value & 16711680) >>> 8) | ((value & 65280) << 8);
   }

   /**
    * Resolving "." drops the last path segment and the query, leaving a trailing slash. A path of
    * /a/get.php gives /a/, to which callers append live/ or player_api.php.
    */
   public static String baseUrl(String apiUrl) throws MalformedURLException {
      return (new URL(new URL(apiUrl), ".")).toString();
   }

   public static TableDefinition buildSnapshotsTable(EventSource events, EventContext context, String maxRows) {
      return new TableDefinition("snapshots", maxRows, new ColumnDef(21), new ColumnDef(5), new ColumnDef(6), new ColumnDef(7), new ColumnReader(events, 0), new ColumnWriter(events, 0), new ColumnDef(8), new ColumnFilter(context, 0), SnapshotSchema.INSTANCE, new ColumnDef(9), new SizeLimit(2));
   }

   /**
    * Later calls get the same future, finished or not. A BackgroundTask is posted to the main
    * looper after 60000 ms. A named warm-up thread runs WorkerTask with the application context,
    * so the caller's context is not held.
    */
   public static synchronized SettableFuture getInstance(Context context) {
      SettableFuture sharedCache = XtreamUtils.sharedCache;
      if (sharedCache != null) return sharedCache;
      Context appContext = context.getApplicationContext();
      XtreamUtils.sharedCache = SettableFuture.create();

      Handler handler = new Handler(Looper.getMainLooper());
      BackgroundTask backgroundTask = new BackgroundTask(3, XtreamUtils.sharedCache);
      handler.postDelayed(backgroundTask, 60000L);
      (new Thread(new WorkerTask(appContext, handler, backgroundTask, XtreamUtils.sharedCache, 8), "fenreren-live-warmup")).start();

      return XtreamUtils.sharedCache;
   }

   /**
    * Score is twice the distance from weight 400, plus 1 for italic, so italic only breaks ties.
    * 400 italic scores 1 and beats 500 upright at 200. The first of equal scores wins, and an
    * empty array gives null.
    */
   public FontsContractCompat.FontInfo selectBestFont(FontsContractCompat.FontInfo[] fonts) {
      FontsContractCompat.FontInfo best = null;
      int bestScore = Integer.MAX_VALUE;

      for (FontsContractCompat.FontInfo font : fonts) {
         int score = Math.abs(font.getWeight() - 400) * 2 + (font.isItalic() ? 1 : 0);
         if (best == null || bestScore > score) {
            bestScore = score;
            best = font;
         }
      }

      return best;
   }

   public Typeface createFromFontInfoWithFallback(Context context, List fonts) {
      throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
   }

   public abstract Typeface createFromFontFamilySpec(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry entry, Resources resources);

   public abstract Typeface createFromFontInfo(Context context, FontsContractCompat.FontInfo[] fonts);

   /**
    * Typeface.createFromFile needs a path, so the stream is copied to a temporary file. Once that
    * file exists, finally deletes it on every path, even after a failed copy. A RuntimeException
    * returns null.
    */
   public Typeface createFromInputStream(Context context, InputStream is) {
      File tmpFile = TypefaceCompatUtil.getTempFile(context);
      if (tmpFile == null) return null;

      Typeface typeface;
      try {
         if (!TypefaceCompatUtil.copyToFile(tmpFile, is)) return null;

         typeface = Typeface.createFromFile(tmpFile.getPath());
      } catch (RuntimeException e) {
         return null;
      } finally {
         tmpFile.delete();
      }

      return typeface;
   }

   public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path) {
      File tmpFile = TypefaceCompatUtil.getTempFile(context);
      if (tmpFile == null) return null;

      Typeface typeface;
      try {
         if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, id)) return null;

         typeface = Typeface.createFromFile(tmpFile.getPath());
      } catch (RuntimeException e) {
         return null;
      } finally {
         tmpFile.delete();
      }

      return typeface;
   }
}
