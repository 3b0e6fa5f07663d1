/*
 * Runs the wrapped Runnable on every click. The kind field does not change the result, because
 * both branches run the same call.
 */
package tv.fenreren.android.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
   public final int kind;
   public final Runnable action;

   public RunnableClickListener(Runnable action, int kind) {
      this.kind = kind;
      this.action = action;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
         case 0:
            this.action.run();
            return;
         default:
            this.action.run();
      }
   }
}
