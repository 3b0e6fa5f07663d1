/*
 * Click listener for the player pane's control buttons. Kind 0 enters fullscreen, 1 exits it, 2
 * and 4 call the options dialog's show with true and false, 3 opens the dialog in audio mode, and
 * 5 or higher schedules a reload.
 */
package tv.fenreren.android.ui;

import android.view.View;

import org.json.JSONArray;

public final class PlayerButtonListener implements View.OnClickListener {
   public final int kind;
   public final VodPlayerPane player;

   public PlayerButtonListener(VodPlayerPane player, int kind) {
      this.kind = kind;
      this.player = player;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
         case 0:
            VodPlayerPane.enterFullscreen(this.player);
            return;
         case 1:
            VodPlayerPane.exitFullscreen(this.player);
            return;
         case 2:
            this.player.optionsBridge.show(true);
            return;
         case 3:
            TrackOptionsDialog optionsBridge = this.player.optionsBridge;
            // Opens only while the dialog object is not destroyed and no dialog is showing.
            // Quality mode is switched off and the item and language lists are reset to empty each
            // time before openDialog runs.
            if (!optionsBridge.destroyed && optionsBridge.dialog == null) {
               optionsBridge.qualityMode = false;
               optionsBridge.audioMode = true;
               optionsBridge.pendingFocus = true;
               optionsBridge.items = new JSONArray();
               optionsBridge.languages = new JSONArray();
               optionsBridge.openDialog();
            }

            return;
         case 4:
            this.player.optionsBridge.show(false);
            return;
         // Kind 5 and the default branch do the same thing.
         case 5:
            this.player.scheduleReload();
            return;
         default:
            this.player.scheduleReload();
      }
   }
}
