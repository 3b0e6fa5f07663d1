/*
 * A Runnable that carries an activity, a position, a lease and a retry flag to one of two static
 * LiveTvActivity calls. The constructor's parameter order decides which call runs. (activity,
 * position, lease, retry) sets mode 0 and runs heartbeatNow. (activity, retry, position, lease)
 * sets mode 1 and runs handleLease. Both calls receive the same four values.
 */
package tv.fenreren.android.livetv;

public final class LiveTvTask implements Runnable {
   public final int mode;
   public final LiveTvActivity activity;
   public final int position;
   public final PlaybackLease source;
   public final boolean retry;

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            LiveTvActivity.heartbeatNow(this.activity, this.position, this.source, this.retry);
            return;
         default:
            LiveTvActivity.handleLease(this.activity, this.position, this.source, this.retry);
            return;
      }
   }

   public LiveTvTask(LiveTvActivity activity, int position, PlaybackLease source, boolean retry) {
      super();
      this.mode = 0;
      this.activity = activity;
      this.position = position;
      this.source = source;
      this.retry = retry;
   }

   public LiveTvTask(LiveTvActivity activity, boolean retry, int position, PlaybackLease source) {
      super();
      this.mode = 1;
      this.activity = activity;
      this.retry = retry;
      this.position = position;
      this.source = source;
   }
}
