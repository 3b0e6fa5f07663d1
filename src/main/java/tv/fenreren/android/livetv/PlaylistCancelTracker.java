package tv.fenreren.android.livetv;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Call;
import app.proxy.ConnectionListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ends a playlist load on cancellation or after 240 seconds.
 */
public final class PlaylistCancelTracker implements ConnectionListener {
   public final long startTime = SystemClock.elapsedRealtime();
   public final Set activeLoads = Collections.newSetFromMap(new ConcurrentHashMap());
   public volatile boolean cancelled;

   @Override
   public final void awaitCapacity() {
      if (this.cancelled) {
         throw sneakyThrow(new InterruptedIOException("Playlist cancelled"));
      } else {
         // Checked whenever capacity is awaited, so the time limit applies only at those points.
         long elapsed = SystemClock.elapsedRealtime() - this.startTime;
         AtomicInteger activeCalls = ProviderFallbackInterceptor.activeCalls;
         if (elapsed > 240_000L) {
            throw sneakyThrow(new IOException("Playlist time limit"));
         }
      }
   }

   public final void cancelAll() {
      this.cancelled = true;

      for (Call call : (Set<Call>)this.activeLoads) {
         call.cancel();
      }
   }

   /**
    * Throws when the load was cancelled, its thread interrupted or its 240 s used up (the same check
    * as ProxyRequests.checkCancelled(this)). Callers name it checkCancelled (CatalogCache,
    * PlaylistFetcher, XtreamUtils), throwIfCancelled (SizeLimitedInputStream) and throwIfCanceled
    * (ChannelInserter).
    */
   public final void checkCancelled() {
      app.control.ProxyRequests.checkCancelled(this);
   }

   public final void throwIfCancelled() {
      checkCancelled();
   }

   public final void throwIfCanceled() {
      checkCancelled();
   }

   /** Called before each lease request attempt (LiveTvApiClient): a cancelled load makes no new attempt. */
   public final void beginAttempt() {
      checkCancelled();
   }

   /** cancelAll under the name CancellationToken callers use. */
   public final void cancel() {
      cancelAll();
   }

   @Override
   public final void onClosed(Call call) {
      this.activeLoads.remove(call);
   }

   /**
    * A call opened after cancelAll is cancelled at once, which closes the race with the loop over
    * activeLoads.
    */
   @Override
   public final void onOpened(Call call) {
      this.activeLoads.add(call);
      if (this.cancelled) {
         call.cancel();
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
