/*
 * Passes layout changes of a view to the LiveVlcPlayer. Mode 0 always calls refreshLayout. Any
 * other mode calls refreshLayout while layoutPending is set, and otherwise calls resizeTo with the
 * new width and height; for example, left 0 and right 1920 give a width of 1920.
 */
package tv.fenreren.android.livetv;

import android.view.View;

/** Forwards layout changes of the player views to the live player. */
public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
  public final int mode;
  public final LiveVlcPlayer target;

  public LayoutChangeHandler(LiveVlcPlayer target, int mode) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
    switch (mode) {
      case 0:
        target.refreshLayout();
        return;
      default:
        if (target.layoutPending) {
          target.refreshLayout();
        } else {
          target.resizeTo(right - left, bottom - top);
        }
        return;
    }
  }
}
