/*
 * Forwards each key event, with its view and key code, to a MainActivity handler chosen by mode,
 * and returns whether it was consumed. The target must be a MainActivity in mode 0 and a TextView
 * otherwise.
 */
package app.control;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import tv.fenreren.android.MainActivity;

public final class KeyEventDispatcher implements View.OnKeyListener {
   public final int mode;
   public final KeyEvent.Callback target;

   public KeyEventDispatcher(KeyEvent.Callback target, int i) {
      this.mode = i;
      this.target = target;
   }

   public final boolean onKey(View view, int i, KeyEvent keyEvent) {
      switch(this.mode) {
      case 0:
         return MainActivity.forwardAttachSearchBehavior((MainActivity)this.target, view, i, keyEvent);
      default:
         return MainActivity.onNavigationKey((TextView)this.target, view, i, keyEvent);
      }
   }
}
