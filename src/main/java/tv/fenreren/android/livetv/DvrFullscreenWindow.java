/*
 * Puts the activity window into fullscreen with the picture view drawn edge to edge, and pads
 * overlay views clear of system bars and display cutouts. The constructor records each overlay's
 * starting padding and hooks an insets listener on the picture. apply() sets the window flags,
 * cutout mode and hidden bars, applies whatever insets are known now, then requests a fresh
 * dispatch. Each later dispatch re-pads the overlays from their recorded base values, so padding
 * never accumulates. replaceOverlay swaps a tracked view without re-padding it until the next
 * dispatch.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.IdentityHashMap;
import java.util.Map;

import device.TvUtils;
import eventstore.TransportBridge;

/** Keeps the fullscreen DVR picture edge-to-edge and pads overlays by the system insets. */
final class DvrFullscreenWindow {
  private final Activity activity;
  private final View picture;
  /**
   * Keys compare by reference. Each value holds the left, top, right and bottom padding captured
   * when the view was registered.
   */
  private final Map<View, int[]> overlays = new IdentityHashMap<>();

  public DvrFullscreenWindow(Activity activity, View picture, View... overlays) {
    this.activity = activity;
    this.picture = picture;
    for (View overlay : overlays) {
      // Null overlays are skipped, so callers can pass optional views.
      if (overlay != null) {
        this.overlays.put(overlay, new int[] {
            overlay.getPaddingLeft(),
            overlay.getPaddingTop(),
            overlay.getPaddingRight(),
            overlay.getPaddingBottom()
        });
      }
    }
    // The listener replaces the picture's own inset handling, so the picture keeps the zero
    // padding set by apply().
    picture.setOnApplyWindowInsetsListener((v, insets) -> applyInsets(insets));
  }

  public void apply() {
    Window window = activity.getWindow();
    View decor = window.getDecorView();
    picture.setFitsSystemWindows(false);
    picture.setPadding(0, 0, 0, 0);
    TvUtils.setFitsSystemWindows(window, false);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams params = window.getAttributes();
      // API 30 and later always draw into the cutout area; API 28–29 use short edges.
      int cutoutMode = Build.VERSION.SDK_INT >= 30
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      // The attributes are written back only when the mode changes, which avoids a needless window
      // update.
      if (TransportBridge.getLayoutInDisplayCutoutMode(params) != cutoutMode) {
        TransportBridge.setLayoutInDisplayCutoutMode(params, cutoutMode);
        window.setAttributes(params);
      }
    }

    // Below API 30, bars are hidden through the legacy immersive-sticky flags; from API 30, the
    // insets controller is used instead.
    if (Build.VERSION.SDK_INT < 30) {
      decor.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
      WindowInsetsController controller = window.getInsetsController();
      controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.systemBars());
    }
    // getRootWindowInsets exists from API 23 and returns null while the view is detached. With
    // null, overlays fall back to their base padding until requestApplyInsets delivers real values
    // through the listener.
    applyInsets(Build.VERSION.SDK_INT >= 23 ? decor.getRootWindowInsets() : null);
    picture.requestApplyInsets();
  }

  public void replaceOverlay(View oldView, View newView) {
    overlays.remove(oldView);
    if (newView != null) {
      // The new view's current padding becomes its base. It is not re-padded until the next insets
      // dispatch.
      overlays.put(newView, new int[] {
          newView.getPaddingLeft(),
          newView.getPaddingTop(),
          newView.getPaddingRight(),
          newView.getPaddingBottom()
      });
    }
  }

  /** Static bridge to applyInsets for WindowInsetsDispatcher kind 0; the view is the one the insets reached. */
  public static WindowInsets handleInsets(DvrFullscreenWindow window, View view, WindowInsets insets) {
    return window.applyInsets(insets);
  }

  /**
   * Each edge takes the larger of the system-window inset and the cutout safe inset. For example,
   * a top bar of 24 px and a safe top of 80 px give 80, and an overlay with base top 16 gets 96.
   * The insets are returned unconsumed.
   */
  private WindowInsets applyInsets(WindowInsets insets) {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    if (insets != null) {
      left = insets.getSystemWindowInsetLeft();
      top = insets.getSystemWindowInsetTop();
      right = insets.getSystemWindowInsetRight();
      bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= 28) {
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
          left = Math.max(left, cutout.getSafeInsetLeft());
          top = Math.max(top, cutout.getSafeInsetTop());
          right = Math.max(right, cutout.getSafeInsetRight());
          bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
      }
    }
    for (Map.Entry<View, int[]> entry : overlays.entrySet()) {
      View view = entry.getKey();
      int[] base = entry.getValue();
      view.setPadding(
          base[0] + left,
          base[1] + top,
          base[2] + right,
          base[3] + bottom);
    }
    return insets;
  }
}
