/*
 * Detects a sustained black picture during playback and then runs a caller-supplied action.
 * checkFrame samples a 48x27 bitmap and counts its bright pixels. It extends or clears a dark run
 * kept in darkStartMs and darkFrameCount, then reposts pendingCheck on handler after 1000 ms.
 * reset bumps generation and removes the posted callback, so a call carrying an older gen only
 * recycles its bitmap.
 */
package tv.fenreren.android.livetv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import app.callbacks.DispatchTask;

import java.util.function.BooleanSupplier;

public final class BlackScreenDetector {
   public final Handler handler;
   public BooleanSupplier enabledCheck = () -> true;
   public int generation;
   public DispatchTask pendingCheck;
   public long darkStartMs;
   public int darkFrameCount;
   public long lastCheckMs;

   public BlackScreenDetector(Handler handler) {
      this.handler = handler;
   }

   public final void reset() {
      generation++;
      if (pendingCheck != null) handler.removeCallbacks(pendingCheck);
      pendingCheck = null;
   }

   public final void checkFrame(Bitmap bitmap, boolean isPlaying, Runnable runnable, int gen) {
      boolean active = isPlaying && this.enabledCheck.getAsBoolean();
      boolean black = false;
      try {
         if (active && gen == this.generation) {
            // 48x27 thumbnail; a frame counts as black when almost no pixel is brighter than 18
            int[] pixels = new int[1296];
            bitmap.getPixels(pixels, 0, 48, 0, 0, 48, 27);
            int total = 0;

            for(int i = 0; i < pixels.length; ++i) {
               int p = pixels[i];
               int r = p >>> 16 & 255;
               int g = p >>> 8 & 255;
               int b = p & 255;
               if (Math.max(r, Math.max(g, b)) > 18) {
                  ++total;
               }
            }

            black = total <= 6;
         }
      } finally {
         // The bitmap is recycled on every path, including stale or inactive calls, so the caller
         // gives up ownership.
         bitmap.recycle();
      }

      if (gen == this.generation) {
         long now = SystemClock.elapsedRealtime();
         if (active) {
            if (black) {
               if (darkStartMs == 0L) darkStartMs = now;
               ++darkFrameCount;
               // Both limits must hold. With frames every 1000 ms the count reaches 7 at 6000 ms,
               // but the action fires only on the ninth frame, 8000 ms after the first dark one.
               // Because reset runs first, no further check is posted.
               if (darkFrameCount >= 7 && now - darkStartMs >= 8000L) {
                  reset();
                  runnable.run();
                  return;
               }
            } else {
               darkStartMs = 0L;
               darkFrameCount = 0;
            }
         } else {
            darkStartMs = 0L;
            darkFrameCount = 0;
         }

         handler.postDelayed(pendingCheck, 1000L);
      }
   }
}
