package app.bootstrap;

import android.os.SystemClock;

// Shared back-off state; a ticket lets one request probe once the delay has passed.
public final class RetryLimiter {
   public long blockCount;
   public long blockedUntil;
   public boolean probing;

   /**
    * Never shortens an existing block, and raising blockCount turns every ticket already handed
    * out into a stale one.
    */
   public final synchronized void block(long delayMs) {
      this.blockedUntil = Math.max(this.blockedUntil, SystemClock.elapsedRealtime() + delayMs);
      ++this.blockCount;
      this.notifyAll();
   }

   /**
    * Ticket 0 means no probe was taken, so nothing changes. A success ends the block only if no
    * new block came after this ticket was handed out.
    */
   public final synchronized void release(long ticket, boolean succeeded) {
      if(ticket != 0L) {
         this.probing = false;
         if(succeeded && ticket == this.blockCount) {
            this.blockedUntil = 0L;
         }

         this.notifyAll();
      }

   }
}
