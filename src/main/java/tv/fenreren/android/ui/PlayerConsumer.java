/*
 * Sends a value from the player to the VodPlayerPane, with kind choosing how the value is read. 0
 * is a pause-enabled flag, 1 a failure reason, 2 an interface-focus flag, 3 a fill-video flag, and
 * 4 or higher a fullscreen flag. The andThen method chains the same way for every kind.
 */
package tv.fenreren.android.ui;

import app.proxy.PlaybackController;


import java.util.function.Consumer;

public final class PlayerConsumer implements Consumer {
   public final int kind;
   public final VodPlayerPane player;

   public PlayerConsumer(VodPlayerPane player, int kind) {
      this.kind = kind;
      this.player = player;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
         case 0: {
            boolean enabled = (Boolean)value;
            this.player.setPauseEnabled(enabled);
            return;
         }
         case 1: {
            String reason = (String)value;
            VodPlayerPane player = this.player;
            // A failure takes the first matching path. A local source fails directly, and a load
            // still in progress fails as pending. Otherwise, if playback is direct or a native
            // player view exists, the source loader records the failure and tries to recover. If
            // none of these applies, the reason is dropped.
            if (player.localSource != null) {
               player.failLocalSource(reason);
            } else if (player.loading) {
               player.failPendingLoad();
            } else if (player.directPlayback || player.playerView != null) {
               PlaybackController sourceLoader = player.sourceLoader;
               sourceLoader.routeState.recordFailure(0, reason);
               sourceLoader.tryRecover(reason, false);
            }
            return;
         }
         case 2: {
            boolean focused = (Boolean)value;
            VodPlayerPane player = this.player;
            player.interfaceFocused = focused;
            // The focus flag is stored before updateInterface reads the pane state.
            player.updateInterface();
            return;
         }
         case 3: {
            Boolean zoomed = (Boolean)value;
            VodPlayerPane player = this.player;
            player.fillVideo = zoomed;
            // The flag is stored before the size mode is recomputed.
            player.updateVideoSizeMode();
            return;
         }
         // Every kind from 4 up passes the flag to setFullscreenState.
         default: {
            boolean sleep = (Boolean)value;
            VodPlayerPane.setFullscreenState(this.player, sleep);
         }
      }
   }

   /**
    * Every branch delegates to the interface default, so the combined consumer runs this one first
    * and then the given one.
    */
   public Consumer andThen(Consumer consumer) {
      switch(this.kind) {
         case 0:
            return Consumer.super.andThen(consumer);
         case 1:
            return Consumer.super.andThen(consumer);
         case 2:
            return Consumer.super.andThen(consumer);
         case 3:
            return Consumer.super.andThen(consumer);
         default:
            return Consumer.super.andThen(consumer);
      }
   }
}
