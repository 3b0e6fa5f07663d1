/*
 * Gathers static helpers that decide whether the device is a TV, or more broadly a mobile, tablet
 * or TV, and then adjust window, focus and accessibility state. isTvDevice is the shared gate: the
 * feature lookup it caches in isTelevision is reused by every later call. enterImmersive,
 * lockLandscape, makeFocusable and both focus-highlight installers return without effect when that
 * gate is false. lockLandscape chains into enterImmersive, and installFocusHighlight wires a focus
 * listener, a posted action and a layout listener around one shared overlay holder and stroke
 * drawable.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.media3.common.util.Log;
import kotlin.jvm.internal.Intrinsics;
import tv.fenreren.android.R;
import tv.fenreren.android.ui.DeferredPlayerAction;
import tv.fenreren.android.ui.FocusOverlayListener;
import tv.fenreren.android.ui.OverlayLayoutListener;
import tv.fenreren.android.ui.ThemeUtils;

/**
 * TV detection, window and system-UI helpers.  Caches the {@code isTelevision} flag, applies immersive
 * system-UI flags, pins landscape orientation, makes clickable views focusable for TV navigation, and
 * installs the global focus-highlight listeners.
 */
public abstract class TvUtils {

	/**
	 * Null until the first isTvDevice call, then holds only the system-feature result for the life
	 * of the process; the UI-mode checks in isTvDevice are not cached here.
	 */
	public static Boolean isTelevision;

	public static void setFullscreen(final Window window, final boolean fullscreen) {
		final View decorView = window.getDecorView();
		// Starts from the current flags so only the layout-stable bit changes and every other
		// system-UI bit survives.
		int uiOptions = decorView.getSystemUiVisibility();
		if (fullscreen) {
			uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		else {
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}
		decorView.setSystemUiVisibility(uiOptions);
		// The decor fits system windows only in windowed mode, matching the stable-layout
		// flag above.
		window.setDecorFitsSystemWindows(!fullscreen);
	}

	public static void setFitsSystemWindows(final Window window, final boolean fits) {
		window.setDecorFitsSystemWindows(fits);
	}

	public static Icon adaptiveIconFromUri(final Uri resource) {
		return Icon.createWithAdaptiveBitmapContentUri(resource);
	}

	/** Same as {@link #requestFirstFocus(View)}, under the name the dialog listeners use. */
	public static boolean requestDialogFocus(final View view) {
		return requestFirstFocus(view);
	}

	/**
	 * Depth-first search in child index order that returns true as soon as one view accepts focus.
	 * A hidden or disabled view skips its whole subtree. For example, in a layout holding a
	 * disabled button and then a focusable clickable text view, the button is passed over and the
	 * text view gets focus.
	 */
	public static boolean requestFirstFocus(final View view) {
		if (view.getVisibility() == View.VISIBLE && view.isEnabled()) {
			if (view instanceof final AdapterView<?> avp) {
				// An AdapterView gets focus only when it has items and is focusable, and its own
				// children are never searched.
				return avp.getCount() > 0 && view.isFocusable() && view.requestFocus();
			}
			// A faq-tagged view qualifies even when not clickable, while a text field is never
			// chosen, so first focus does not land in an EditText.
			if (view.isFocusable() && (view.isClickable() || isFaqItem(view)) && !(view instanceof EditText)) {
				return view.requestFocus();
			}
			// Children are tried only when the group itself did not qualify, so a focusable
			// clickable container takes focus ahead of its children.
			if (view instanceof final ViewGroup vgp) {
				for (int i = 0; i < vgp.getChildCount(); i++) {
					if (requestFirstFocus(vgp.getChildAt(i))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return 'Mobile', 'Tablet', 'TV', or null.
	 */
	public static final String getDeviceType(final Context context) {
		final DisplayMetrics displayMetric = context.getResources().getDisplayMetrics();
		// The Fire TV feature is checked first, so it wins whatever the UI mode or screen size.
		if (context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
			return "TV";
		}
		final int uiModeType = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
			return "TV";
		}
		String result = null;
		final int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		// Smallest width decides whenever the configuration defines it; the diagonal measurement
		// below runs only when it is undefined.
		if (smallestScreenWidthDp != android.content.res.Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
			result = smallestScreenWidthDp >= 600 ? "Tablet" : "Mobile";
		}
		if (result == null) {
			double widthInches = 0.0;
			double heightInches = 0.0;
			final Object obj = context.getSystemService(Context.WINDOW_SERVICE);
			// With no WindowManager the result stays null.
			final WindowManager window = obj instanceof final WindowManager wmr ? wmr : null;
			if (window != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					final Rect bounds = window.getCurrentWindowMetrics().getBounds();
					Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
					// On newer platforms one density value divides both axes; the older branch
					// uses the separate horizontal and vertical dpi.
					final double densityDpi = context.getResources().getConfiguration().densityDpi;
					// Divide by the density to get number of inches length on the screen.
					widthInches = bounds.width() / densityDpi;
					heightInches = bounds.height() / densityDpi;
				}
				else {
					widthInches = (double) displayMetric.widthPixels / displayMetric.xdpi;
					heightInches = (double) displayMetric.heightPixels / displayMetric.ydpi;
				}
				// Example: 1080 by 2340 pixels at 440 dpi gives about 2.45 by 5.32 inches, a
				// diagonal near 5.86, so the device is reported as Mobile.
				final double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
				// The value 6.9 counts as Mobile; diagonals under 3 or over 18 inches match
				// neither range and give null.
				if ((3.0 <= diagonalInches) && (diagonalInches <= 6.9)) {
					result = "Mobile";
				}
				else if ((diagonalInches > 6.9) && (diagonalInches <= 18)) {
					result = "Tablet";
				}
			}
		}
		return result;
	}

	public static CharSequence readStateDescription(final AccessibilityNodeInfo node) {
		return node.getStateDescription();
	}

	public static void enterImmersive(final Activity ctx) {
		if (isTvDevice(ctx)) {
			ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Replaces all system-UI flags rather than adding to them, unlike setFullscreen.
			ctx.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// The insets controller is used only when the window returns one.
				if (ctx.getWindow().getInsetsController() != null) {
					ctx.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
				}
			}
		}
	}

	public static void installFocusHighlightOnActivity(final Activity activity) {
		if (isTvDevice(activity)) {
			final View decorView = activity.getWindow().getDecorView();
			installFocusHighlight(decorView);
		}
	}

	/**
	 * Adds an android.view.ViewTreeObserver.OnGlobalFocusChangeListener to the hierarchical tree of the specified
	 * view.
	 */
	public static void installFocusHighlight(final View decorView) {
		if (!isTvDevice(decorView.getContext())) {
			return;
		}
		final Context context = decorView.getContext();
		// One stroke drawable per call: transparent fill, 8 dp corners and a 3 dp border in the
		// theme accent colour.
		final GradientDrawable focusStroke = new GradientDrawable();
		focusStroke.setColor(Color.TRANSPARENT);                      // interior clear
		focusStroke.setCornerRadius(ThemeUtils.dpToPx(context, 8));
		focusStroke.setStroke(ThemeUtils.dpToPx(context, 3), ThemeUtils.colorAccent);
		// A one-element array lets the focus listener and the layout listener read and replace the
		// same overlay view reference.
		final View[] attachedOverlay = {null};
		final FocusOverlayListener listener = new FocusOverlayListener(attachedOverlay, focusStroke);
		decorView.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
		// The action is queued on the view's message queue, so it runs after this method returns
		// rather than during installation.
		decorView.post(new DeferredPlayerAction(6, listener, decorView));
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new OverlayLayoutListener(decorView, attachedOverlay, focusStroke));
	}

	public static boolean isFaqItem(final View view) {
		if (view == null) {
			return false;
		}
		// True only for a String tag under this key that begins with "faq:"; a missing or
		// non-String tag gives false.
		final Object tag = view.getTag(R.id.tv_focus_key);
		return tag instanceof String && ((String) tag).startsWith("faq:");
	}

	public static boolean isTvDevice(final Context ctx) {
		final PackageManager pm = ctx.getPackageManager();
		final android.app.UiModeManager uim = (android.app.UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
		// The feature lookup runs once; later calls, from any context, reuse the stored value.
		if (isTelevision == null) {
			isTelevision = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
					pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
					pm.hasSystemFeature("amazon.hardware.fire_tv");
		}
		// Even when the features are absent, a device currently in television UI mode, reported by
		// either UiModeManager or the configuration, counts as a TV.
		return isTelevision ||
				(uim != null && uim.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
				|| (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isFocusableTarget(final View child) {
		// Unlike requestFirstFocus, an EditText can be a target here, while adapter views never
		// are.
		if (child == null || !child.isShown() || child instanceof AdapterView) {
			return false;
		}
		// Walks up the parents until one is not a View, so any ancestor tagged as a video surface
		// excludes the child.
		for (View current = child; current != null;) {
			// views inside a tagged video surface are never targets
			if (Boolean.TRUE.equals(current.getTag(R.id.tv_video_surface))) {
				return false;
			}
			final ViewParent viewParent = current.getParent();
			current = viewParent instanceof final View vew ? vew : null;
		}
		return child.isClickable() || child instanceof EditText || isFaqItem(child);
	}

	/**
	 * Makes clickable, enabled views focusable, recursing into children but not into WebViews.
	 * Does nothing on non-TV devices.
	 */
	public static void makeFocusable(final View view) {
		if (isTvDevice(view.getContext())) {
			// Only ever sets focusable to true; disabled clickable views keep their current state,
			// but their children are still visited.
			if (view.isClickable() && view.isEnabled()) {
				view.setFocusable(true);
			}
			// A WebView can itself become focusable, but its children are not visited.
			if (view instanceof WebView) {
				return;
			}
			if (view instanceof final ViewGroup gp) {
				for (int i = 0; i < gp.getChildCount(); i++) {
					makeFocusable(gp.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Sets the surface frame rate; zero uses the default compatibility, any other rate fixed-source.
	 */
	public static void setSurfaceFrameRate(final Surface surface, final float frameRate) {
		final int frameRateMode = frameRate == 0 ?
			Surface.FRAME_RATE_COMPATIBILITY_DEFAULT : Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE;
		try {
			surface.setFrameRate(frameRate, frameRateMode);
		}
		catch (final IllegalStateException e) {
			// Only IllegalStateException is caught and logged; other exception types reach the
			// caller.
			Log.e("VideoFrameReleaseHelper", "Failed to call Surface.setFrameRate", e);
		}
	}

	public static void lockLandscape(final Activity act) {
		if (!isTvDevice(act)) {
			return;
		}
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The soft keyboard is kept hidden and the window resizes for input before immersive mode
		// is applied.
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		enterImmersive(act);
	}

	public static void setStateDescription(final AccessibilityNodeInfo node, final CharSequence value) {
		node.setStateDescription(value);
	}
}
