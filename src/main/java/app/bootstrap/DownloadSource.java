package app.bootstrap;

import android.net.Uri;

import app.catalog.PlaybackApi;

import app.control.ProxyRequests;

import java.util.Collections;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public final class DownloadSource {
   public final Uri uri;
   public final String mimeType;
   public final Map headers;
   public final int downloadId;
   /** The video height in px this source plays at, e.g. 720; 0 when unknown (set by the resolver). */
   public int height;

   public DownloadSource(String url, String contentType, Map headers, int downloadId) throws IOException {
      super();
      this.uri = Uri.parse(PlaybackApi.toMediaUrl(url));
      // Drops parameters and case, so "Application/X-MpegURL; charset=utf-8" becomes
      // "application/x-mpegurl".
      contentType = contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
      // Both HLS spellings are folded into one MIME type; every other type is kept in its lowered
      // form.
      if(!contentType.equals("application/x-mpegurl") && !contentType.equals("application/vnd.apple.mpegurl")) {
         this.mimeType = contentType;
      } else {
         this.mimeType = "application/x-mpegURL";
      }

      // The allow-list is checked against the lowered type, not mimeType, which is why both HLS
      // spellings appear here.
      if(!Arrays.asList(new String[]{"video/mp4", "video/webm", "application/x-mpegurl", "application/vnd.apple.mpegurl", "application/dash+xml"}).contains(contentType)) {
         throw new IOException("This source does not provide downloadable media");
      } else {
         LinkedHashMap safeHeaders = new LinkedHashMap();
         Iterator iterator = headers.entrySet().iterator();

         while(iterator.hasNext()) {
            Entry entry = (Entry)iterator.next();
            String name = (String)entry.getKey();
            // Names must start with a letter and be at most 64 characters; hop-by-hop, host, proxy
            // and cookie headers are refused in any case.
            if(!name.matches("[A-Za-z][A-Za-z0-9-]{0,63}") || Arrays.asList(new String[]{"host", "connection", "content-length", "transfer-encoding", "proxy-authorization", "cookie"}).contains(name.toLowerCase(Locale.ROOT))) {
               throw new IOException("Invalid download header");
            }

            String value = (String)entry.getValue();
            // The value goes through ProxyRequests.checkMediaHeader before it is kept.
            ProxyRequests.checkMediaHeader(value);
            safeHeaders.put(name, value);
         }

         // The header order is kept, and the map cannot be changed after construction.
         this.headers = Collections.unmodifiableMap(safeHeaders);
         this.downloadId = downloadId;
      }
   }

   public final boolean isDirectVideo() {
      return this.mimeType.equals("video/mp4") || this.mimeType.equals("video/webm");
   }

   /**
    * True when the resolved title offers its qualities as separate files, so the user picks one
    * before downloading: a direct video at a known height (DownloadResolver). HLS lists them in its
    * playlist instead.
    */
   public final boolean hasQualityChoices() {
      return isDirectVideo() && this.height > 0;
   }
}
