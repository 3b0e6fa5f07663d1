/*
 * A libVLC MediaPlayer whose play, pause, setVolume and setVideoTrackEnabled calls are wrapped in
 * task objects and handed to the owner's runOnPlayerThread instead of running in place. The public
 * static helpers reach the superclass behaviour through private bridge methods, because static
 * code cannot call super directly.
 */
package tv.fenreren.android.livetv;

import app.foreground.LauncherTask;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import app.diagnostics.UiCallbackTask;

public final class LiveTvMediaPlayer extends MediaPlayer {
   public final LiveVlcPlayer owner;

   /**
    * Disabling turns the video track off. Enabling selects the first listed track with a
    * non-negative id. If the list is null or holds no such id, nothing changes.
    */
   public static void applyVideoTrackState(LiveTvMediaPlayer player, boolean enabled) {
      if (!enabled) {
         player.superSetVideoTrackEnabled(false);
      } else {
         TrackDescription[] tracks = player.getVideoTracks();
         if (tracks != null) {
            for (TrackDescription track : tracks) {
               if (track.id >= 0) {
                  player.setVideoTrack(track.id);
                  return;
               }
            }
         }
      }
   }

   public static void pausePlayer(LiveTvMediaPlayer player) {
      player.superPause();
   }

   public static void startPlayer(LiveTvMediaPlayer player) {
      player.superPlay();
   }

   public static void setPlayerVolume(LiveTvMediaPlayer player, int volume) {
      player.superSetVolume(volume);
   }

   @Override
   public final void pause() {
      this.owner.runOnPlayerThread(new ActionRunner(this, 1));
   }

   @Override
   public final void play() {
      this.owner.runOnPlayerThread(new ActionRunner(this, 0));
   }

   @Override
   public final void setVideoTrackEnabled(boolean enabled) {
      // A disable request made on the owner's executor thread runs immediately. Every enable
      // request, and any request from another thread, is posted to that thread.
      if (enabled || Thread.currentThread() != this.owner.executorThread) {
         this.owner.runOnPlayerThread(new LauncherTask(this, enabled, 2));
      } else {
         super.setVideoTrackEnabled(false);
      }
   }

   @Override
   public final int setVolume(int volume) {
      this.owner.runOnPlayerThread(new UiCallbackTask(volume, 7, this));
      // The volume change happens later on the player thread, so the result of the superclass call
      // never reaches the caller. This method always returns 0.
      return 0;
   }

   // Static callers cannot reach the superclass methods directly
   private void superSetVideoTrackEnabled(boolean enabled) {
      super.setVideoTrackEnabled(enabled);
   }

   private void superPause() {
      super.pause();
   }

   private void superPlay() {
      super.play();
   }

   private int superSetVolume(int volume) {
      return super.setVolume(volume);
   }

   public LiveTvMediaPlayer(LiveVlcPlayer owner, LibVLC engine) {
      super(engine);
      this.owner = owner;
   }
}
