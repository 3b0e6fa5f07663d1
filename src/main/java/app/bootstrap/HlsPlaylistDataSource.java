/*
 * Wraps an upstream media3 DataSource so each open goes through openWithRetry, which waits on a
 * RetryLimiter that other sources may share and retries HTTP 429 responses. For specs with flag 1,
 * open reads the whole resource and sniffs its first 32 bytes for #EXTM3U. A playlist is buffered,
 * each entry is resolved to an absolute address, and the requested byte range is served from
 * memory; other content is served from the sniffed prefix and then upstream, or reopened with its
 * original range. open and close both reset the buffer fields, so read only works between them.
 */
package app.bootstrap;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.HttpUrl;

import app.util.TvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Rewrites HLS playlists to absolute resource addresses and waits out shared rate limits.
public final class HlsPlaylistDataSource implements DataSource {
   public static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");
   public final DataSource upstream;
   public final RetryLimiter limiter;
   /**
    * Bytes read serves from memory: the rewritten playlist, or the sniffed prefix of other
    * content; readOffset and readLimit bound the part left to serve.
    */
   public byte[] playlistBytes;
   public int readOffset;
   public int readLimit;
   public boolean isPlaylist;

   public HlsPlaylistDataSource(DataSource upstream, RetryLimiter limiter) {
      this.upstream = upstream;
      this.limiter = limiter;
   }

   public final long openWithRetry(DataSpec dataSpec) throws IOException {
      int attempt = 0;

      while(true) {
         RetryLimiter limiter = this.limiter;
         long ticket;
         // Ticket 0 means no probe is held, and release ignores it.
         synchronized(limiter) {
            while(true) {
               if(Thread.currentThread().isInterrupted()) {
                  throw new InterruptedIOException("Download cancelled");
               }

               long remaining = limiter.blockedUntil - SystemClock.elapsedRealtime();
               ticket = 0L;
               if(limiter.blockedUntil == 0L) {
                  break;
               }

               // Once the delay has passed, only one caller at a time becomes the probe and takes
               // the current blockCount as its ticket; the rest keep waiting.
               if(remaining <= 0L && !limiter.probing) {
                  limiter.probing = true;
                  ticket = limiter.blockCount;
                  break;
               }

               // The delay is over but another probe is out, so poll again; waits never exceed 250
               // ms, so interruption is checked at least that often.
               if(remaining <= 0L) {
                  remaining = 250L;
               }

               try {
                  limiter.wait(Math.max(1L, Math.min(250L, remaining)));
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  throw new InterruptedIOException("Download cancelled");
               }
            }
         }

         boolean rateLimited = false;
         long opened = 0L;
         try {
            try {
               opened = this.upstream.open(dataSpec);
            } catch (HttpDataSource.InvalidResponseCodeException e) {
               // Only 429 is retried; other response codes propagate after the outer catch gives
               // back any ticket.
               if(e.responseCode != 429) {
                  throw e;
               }

               String retryAfter = null;
               Iterator iterator = e.headerFields.entrySet().iterator();

               while(iterator.hasNext()) {
                  Map.Entry entry = (Map.Entry)iterator.next();
                  // Header names match case-insensitively; if several match, the first value of
                  // the last match wins.
                  if(entry.getKey() != null && ((String)entry.getKey()).equalsIgnoreCase("Retry-After") && !((List)entry.getValue()).isEmpty()) {
                     retryAfter = (String)((List)entry.getValue()).get(0);
                  }
               }

               // Blocks every caller of this limiter, not only this one, for the parsed delay.
               this.limiter.block(TvUtils.parseRetryAfter(retryAfter));

               try {
                  this.upstream.close();
               } catch (IOException ignored) {
               }

               // Attempts 0, 1 and 2 allow three opens in all before the 429 is thrown.
               if(attempt >= 2) {
                  throw e;
               }

               rateLimited = true;
            }
         } catch (Throwable e) {
            // Any failure, the rethrown 429 included, gives up the probe without clearing the
            // block.
            this.limiter.release(ticket, false);
            throw e;
         }

         if(!rateLimited) {
            // Success clears the block only when the ticket equals blockCount: with ticket 3, a
            // parallel 429 that raises blockCount to 4 keeps the new block.
            this.limiter.release(ticket, true);
            return opened;
         }

         this.limiter.release(ticket, false);
         ++attempt;
      }
   }

   @Override
   public final void addTransferListener(TransferListener listener) {
      this.upstream.addTransferListener(listener);
   }

   @Override
   public final long open(DataSpec dataSpec) throws IOException {
      this.playlistBytes = null;
      this.readOffset = 0;
      this.readLimit = 0;
      this.isPlaylist = false;
      // Only specs with flag 1 set are sniffed and possibly rewritten; all others open directly
      // through openWithRetry.
      if(dataSpec.isFlagSet(1)) {
         long position = dataSpec.position;
         long length = dataSpec.length;
         // Open the whole resource so a playlist can be detected and rewritten.
         DataSpec.Builder fullSpec = dataSpec.buildUpon();
         fullSpec.setPosition(0L);
         fullSpec.setLength(-1L);
         long opened = this.openWithRetry(fullSpec.build());
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         int read;
         byte[] chunk;
         // Reads at most 32 bytes in total and stops early at end of input.
         for(chunk = new byte[8192]; buffer.size() < 32; buffer.write(chunk, 0, read)) {
            read = this.upstream.read(chunk, 0, 32 - buffer.size());
            if(read == -1) {
               break;
            }
         }

         // A leading byte order mark and whitespace are dropped before testing for #EXTM3U.
         this.isPlaylist = (new String(buffer.toByteArray(), StandardCharsets.UTF_8)).replace("\ufeff", "").trim().startsWith("#EXTM3U");
         if(!this.isPlaylist) {
            // A whole-resource request keeps the sniffed bytes, and read serves them before
            // continuing upstream; a ranged request is closed and reopened as asked, which costs a
            // second request.
            if(position == 0L && length == -1L) {
               this.playlistBytes = buffer.toByteArray();
               this.readLimit = this.playlistBytes.length;
               return opened;
            }

            this.upstream.close();
            return this.openWithRetry(dataSpec);
         }

         for(; (read = this.upstream.read(chunk, 0, chunk.length)) != -1; buffer.write(chunk, 0, read)) {
            if(Thread.currentThread().isInterrupted()) {
               throw new InterruptedIOException("Download cancelled");
            }

            // Checked before each write, so the buffered playlist never exceeds 4194304 bytes (4
            // MiB).
            if(buffer.size() + read > 4194304) {
               throw new IOException("Download playlist too large");
            }
         }

         // Entries resolve against the address upstream reports for the response, so a redirected
         // playlist resolves against where it was served from.
         Uri responseUri = this.upstream.getUri();
         String playlist = (new String(buffer.toByteArray(), StandardCharsets.UTF_8)).replace("\ufeff", "");
         String baseAddress;
         if(responseUri != null) {
            baseAddress = responseUri.toString();
         } else {
            baseAddress = dataSpec.uri.toString();
         }

         Intrinsics.checkNotNullParameter(baseAddress, "<this>");
         HttpUrl baseUrl = HttpUrl.get(baseAddress);
         StringBuilder rewritten = new StringBuilder();
         // Splitting with -1 keeps trailing empty pieces, and each piece is written back followed
         // by a newline, so CRLF endings become LF and blank lines remain.
         String[] lines = playlist.split("\\r?\\n", -1);
         int lineCount = lines.length;

         for(int index = 0; index < lineCount; ++index) {
            String line = lines[index];
            // Tag lines keep their text and only their URI attribute values change; other
            // non-blank lines are whole addresses, resolved after trimming.
            if(line.startsWith("#")) {
               Matcher matcher = URI_ATTRIBUTE.matcher(line);

               int start;
               for(start = 0; matcher.find(); start = matcher.end()) {
                  appendLimited(line.substring(start, matcher.start()), rewritten);
                  appendLimited("URI=\"" + resolveSegmentUrl(baseUrl, matcher.group(1)) + "\"", rewritten);
               }

               appendLimited(line.substring(start), rewritten);
            } else if(!line.trim().isEmpty()) {
               appendLimited(resolveSegmentUrl(baseUrl, line.trim()).toString(), rewritten);
            }

            appendLimited("\n", rewritten);
         }

         byte[] bytes = rewritten.toString().getBytes(StandardCharsets.UTF_8);
         this.playlistBytes = bytes;
         // A position equal to the length is allowed and leaves 0 bytes to read; anything past it
         // throws.
         if(position > (long)bytes.length) {
            throw new IOException("Download playlist range unavailable");
         } else {
            this.readOffset = (int)position;
            int limit;
            if(length == -1L) {
               limit = bytes.length;
            } else {
               // With 1000 rewritten bytes, position 200 and length 500, bytes 200 to 699 are
               // served and 500 is returned; an unbounded length serves to the end.
               limit = (int)Math.min((long)bytes.length, position + length);
            }

            this.readLimit = limit;
            return (long)(limit - this.readOffset);
         }
      } else {
         return this.openWithRetry(dataSpec);
      }
   }

   @Override
   public final Map getResponseHeaders() {
      return this.upstream.getResponseHeaders();
   }

   @Override
   public final int read(byte[] target, int offset, int length) throws IOException {
      if(length == 0) {
         return 0;
      } else {
         if(this.readOffset < this.readLimit) {
            length = Math.min(length, this.readLimit - this.readOffset);
            System.arraycopy(this.playlistBytes, this.readOffset, target, offset, length);
            this.readOffset += length;
            return length;
         } else {
            // Once the buffer is drained, a playlist reports end of input and other content
            // continues from upstream.
            return this.isPlaylist?-1:this.upstream.read(target, offset, length);
         }
      }
   }

   @Override
   public final void close() throws IOException {
      // The finally block clears the buffered state even when closing upstream throws.
      try {
         this.upstream.close();
      } finally {
         this.playlistBytes = null;
         this.readOffset = 0;
         this.readLimit = 0;
         this.isPlaylist = false;
      }

   }

   @Override
   public final Uri getUri() {
      return this.upstream.getUri();
   }

   public static void appendLimited(String text, StringBuilder builder) throws IOException {
      // Comparing against the room left, rather than adding lengths, avoids int overflow and keeps
      // the builder within 8388608 chars.
      if(text.length() > 8388608 - builder.length()) {
         throw new IOException("Authorized download playlist too large");
      } else {
         builder.append(text);
      }
   }

   // Resolves a playlist entry and carries the token parameter over to same-origin addresses.
   public static HttpUrl resolveSegmentUrl(HttpUrl baseUrl, String address) throws IOException {
      if(address.length() > 16384) {
         throw new IOException("HLS resource address too long");
      } else {
         // HttpUrl.resolve returns null for an address it cannot parse, which becomes an
         // IOException here.
         HttpUrl resolved = baseUrl.resolve(address);
         if(resolved == null) {
            throw new IOException("Invalid HLS resource address");
         } else {
            // Base ".../index.m3u8?token=t" with entry "seg1.ts" resolves to ".../seg1.ts", which
            // gains "token=t" because scheme, host and port match and it has no token. An entry on
            // another host, or one that already has a token, stays as resolved.
            String token = baseUrl.queryParameter("token");
            HttpUrl result = resolved;
            if(token != null) {
               result = resolved;
               if(!token.isEmpty()) {
                  result = resolved;
                  if(!resolved.queryParameterNames().contains("token")) {
                     result = resolved;
                     if(baseUrl.scheme().equals(resolved.scheme())) {
                        result = resolved;
                        if(baseUrl.host().equals(resolved.host())) {
                           result = resolved;
                           if(baseUrl.port() == resolved.port()) {
                              HttpUrl.Builder tokenBuilder = resolved.newBuilder();
                              tokenBuilder.addQueryParameter("token", token);
                              result = tokenBuilder.build();
                           }
                        }
                     }
                  }
               }
            }

            // Checked again after resolving, since the base path and the added token can lengthen
            // a short entry.
            if(result.toString().length() > 16384) {
               throw new IOException("HLS resource address too long");
            } else {
               return result;
            }
         }
      }
   }
}
