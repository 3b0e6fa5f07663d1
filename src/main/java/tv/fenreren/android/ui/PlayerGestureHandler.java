/*
 * Turns one-finger vertical swipes over a player into changes of window brightness and music
 * volume, and shows a HUD with the new level. Each MotionEvent goes to handleTouch. ACTION_DOWN
 * checks whether the touch starts in an eligible side band and records the starting levels.
 * ACTION_MOVE starts adjusting once the drag passes the slop mostly vertically, and ACTION_UP or
 * CANCEL schedules the HUD to fade after 800 ms. The brightness override stays in place until
 * resetGesture restores the value saved before the first change.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import device.TvUtils;
import state.DeviceState;
import tv.fenreren.android.R;

public final class PlayerGestureHandler {

    public final Activity activity;
    public final AudioManager audioManager;
    /**
     * Drag distance before a gesture counts: the larger of 20 dp and twice the system touch slop;
     * e.g. at density 2 with a 16 px system slop, max(40, 32) gives 40 px.
     */
    public final float touchSlop;
    /**
     * A single instance, so that removeCallbacks can drop a pending hide before a new one is
     * posted.
     */
    public final HudHideRunnable hideAction = new HudHideRunnable(this, 0);

    public LinearLayout hudView;
    public TextView hudText;
    public ProgressBar hudProgress;

    public FrameLayout overlayContainer;
    public float startX;
    public float startY;
    public float startBrightness;
    /**
     * Window brightness before the first change by this handler, restored by resetGesture; a
     * negative value means the window had no override.
     */
    public float savedBrightness;
    public int startVolume;
    public int maxVolume;
    /**
     * True when the touch began in the right-hand band (brightness), false for the left-hand band
     * (volume).
     */
    public boolean brightnessSide;
    /**
     * Set once a drag has passed the slop vertically; from then on events are consumed until the
     * touch ends.
     */
    public boolean adjusting;
    public boolean brightnessChanged;
    public boolean multiTouch;
    /**
     * True while an eligible touch has not yet become an adjustment or been rejected.
     */
    public boolean gestureTracking;

    public PlayerGestureHandler(Activity activity) {
        this.activity = activity;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        touchSlop = Math.max(
            ThemeUtils.dpToPx(activity, 20f),
            ViewConfiguration.get(activity).getScaledTouchSlop() * 2
        );
    }

    /**
     * Checks whether a raw screen point hits a visible clickable TextView, any ImageButton or any
     * SeekBar, searching children from last to first. Views that are not VISIBLE are skipped
     * together with their subtrees. Each view is compared by its own on-screen location, so no
     * offset is passed down the recursion.
     */
    public static boolean isInteractiveAt(float rawX, float rawY, View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (rawX < location[0] || rawX >= location[0] + view.getWidth()
            || rawY < location[1] || rawY >= location[1] + view.getHeight()) {
            return false;
        }
        if (view instanceof TextView && view.isClickable()) return true;
        if (view instanceof ImageButton) return true;
        if (view instanceof SeekBar) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (isInteractiveAt(rawX, rawY, group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Ends any gesture at once: it clears the flags, drops a pending hide and the fade, hides the
     * HUD, and puts back the brightness saved before the first change.
     */
    public final void resetGesture() {
        multiTouch = false;
        adjusting = false;
        gestureTracking = false;
        if (hudView != null) {
            hudView.removeCallbacks(hideAction);
            hudView.animate().cancel();
            hudView.setVisibility(View.GONE);
        }
        if (brightnessChanged) {
            android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = savedBrightness;
            activity.getWindow().setAttributes(lp);
            brightnessChanged = false;
        }
    }

    /**
     * Builds the HUD lazily, and builds it again when the overlay container has changed, removing
     * the old view from its parent first. A negative value hides the progress bar for text-only
     * messages; other values are clamped to 0..100.
     */
    public final void showHud(int value, String label) {
        if (hudView == null || hudView.getParent() != overlayContainer) {
            if (hudView != null && hudView.getParent() instanceof ViewGroup) {
                ((ViewGroup) hudView.getParent()).removeView(hudView);
            }
            Activity ctx = activity;
            hudView = new LinearLayout(ctx);
            hudView.setOrientation(LinearLayout.VERTICAL);
            hudView.setGravity(Gravity.CENTER);
            ThemeUtils.setPaddingDp(16, 10, hudView);
            hudView.setBackground(ThemeUtils.createRoundedDrawable(0xDD16212C, 18, ctx));
            hudView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            hudText = ThemeUtils.createTextView(ctx, "", 16, ThemeUtils.TEXT_PRIMARY);
            hudText.setGravity(Gravity.CENTER);
            hudView.addView(hudText, new LinearLayout.LayoutParams(-1, -2));
            hudProgress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
            hudProgress.setIndeterminate(false);
            hudProgress.setMax(100);
            hudProgress.setProgressTintList(ColorStateList.valueOf(ThemeUtils.ACCENT));
            hudProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF46515D));
            hudProgress.setMinimumHeight(0);
            hudProgress.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, ThemeUtils.dpToPx(ctx, 6));
            pp.topMargin = ThemeUtils.dpToPx(ctx, 8);
            hudView.addView(hudProgress, pp);
            // HUD width is the smaller of 244 dp and the container width minus 32 dp, but at least
            // 1 px; e.g. a 400 px container at density 2 gives min(488, 336) = 336.
            int hudW = Math.min(ThemeUtils.dpToPx(ctx, 244), Math.max(1, overlayContainer.getWidth() - ThemeUtils.dpToPx(ctx, 32)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(hudW, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = (int) (overlayContainer.getHeight() * 0.22f);
            overlayContainer.addView(hudView, lp);
        }
        // Cancels a pending hide and a running fade, so a new value always shows at full opacity.
        hudView.removeCallbacks(hideAction);
        hudView.animate().cancel();
        hudView.setAlpha(1f);
        hudText.setText(label);
        hudProgress.setVisibility(value < 0 ? View.GONE : View.VISIBLE);
        if (value >= 0) hudProgress.setProgress(Math.max(0, Math.min(100, value)));
        hudView.setVisibility(View.VISIBLE);
        hudView.bringToFront();
    }

    // Vertical swipes on the left side change the volume, on the right side the brightness.
    public final int handleTouch(MotionEvent event, FrameLayout rootLayout, boolean controlsVisible) {
        // With controls hidden, no root layout, a TV device or the locked device state, any
        // gesture is reset and the event is left alone.
        if (!controlsVisible || rootLayout == null
            || TvUtils.isTvDevice(activity)
            || DeviceState.isLocked(activity)) {
            resetGesture();
            return GESTURE_IGNORE;
        }
        int action = event.getActionMasked();
        switch (action) {
            // ACTION_DOWN always returns GESTURE_IGNORE so the touch still reaches child views; it
            // only arms tracking.
            case MotionEvent.ACTION_DOWN: {
                multiTouch = false;
                adjusting = false;
                gestureTracking = false;
                if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) return GESTURE_IGNORE;
                int[] location = new int[2];
                rootLayout.getLocationOnScreen(location);
                startX = event.getRawX();
                startY = event.getRawY();
                float localX = startX - location[0];
                float localY = startY - location[1];
                // The eligible zone is at least 24 dp from both side edges, between 22 % and 76 %
                // of the height, and in the outer 32 % on either side; e.g. on a 1000 px wide
                // root, x = 500 lies in the ignored band 320..680.
                if (localX < ThemeUtils.dpToPx(activity, 24)) return GESTURE_IGNORE;
                if (localX > rootLayout.getWidth() - ThemeUtils.dpToPx(activity, 24)) return GESTURE_IGNORE;
                if (localY < rootLayout.getHeight() * 0.22f) return GESTURE_IGNORE;
                if (localY > rootLayout.getHeight() * 0.76f) return GESTURE_IGNORE;
                if (localX > rootLayout.getWidth() * 0.32f && localX < rootLayout.getWidth() * 0.68f) return GESTURE_IGNORE;
                if (isInteractiveAt(startX, startY, rootLayout)) return GESTURE_IGNORE;
                gestureTracking = true;
                brightnessSide = localX >= rootLayout.getWidth() * 0.68f;
                overlayContainer = rootLayout;
                startVolume = audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager == null ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float currentBrightness = activity.getWindow().getAttributes().screenBrightness;
                // The original brightness is saved only before the first change, so a later
                // gesture does not replace it with an already adjusted value.
                if (!brightnessChanged) savedBrightness = currentBrightness;
                // A negative window value means no override, so the start level comes from the
                // system setting, scaled from 0..255 to 0..1, with 0.5 if the setting cannot be
                // read.
                if (currentBrightness < 0f) {
                    currentBrightness = 0.5f;
                    try {
                        currentBrightness = Settings.System.getInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS) / 255f;
                    } catch (Settings.SettingNotFoundException | SecurityException exception) {
                        // ignore
                    }
                }
                // Clamped to 0.02..1 so that the window is never set fully dark.
                startBrightness = Math.max(0.02f, Math.min(1f, currentBrightness));
                return GESTURE_IGNORE;
            }
            // A second finger stops tracking, but an adjustment already in progress keeps
            // consuming events until the touch ends.
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                gestureTracking = false;
                if (!adjusting) return GESTURE_IGNORE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a touch that actually adjusted is consumed on release, so plain taps still
                // reach the player.
                boolean wasAdjusting = adjusting;
                multiTouch = false;
                adjusting = false;
                gestureTracking = false;
                if (hudView != null) {
                    hudView.removeCallbacks(hideAction);
                    hudView.postDelayed(hideAction, 800);
                }
                if (wasAdjusting) return GESTURE_CONSUME;
                return GESTURE_IGNORE;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    if (!adjusting) return GESTURE_IGNORE;
                    break;
                }
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                boolean startedAdjusting = false;
                if (gestureTracking && !adjusting) {
                    // A drag that is mostly horizontal past the slop gives up tracking for the
                    // rest of the touch.
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) >= Math.abs(dy)) {
                        gestureTracking = false;
                        return GESTURE_IGNORE;
                    }
                    // Waits until the vertical drag passes the slop and exceeds 1.5 times the
                    // horizontal drag; e.g. dy 60 with dx 45 needs more than 67.5, so it keeps
                    // waiting.
                    if (Math.abs(dy) < touchSlop || Math.abs(dy) <= Math.abs(dx) * 1.5f) {
                        return GESTURE_IGNORE;
                    }
                    adjusting = true;
                    startedAdjusting = true;
                }
                if (!adjusting) return GESTURE_IGNORE;
                // Fraction of 60 % of the root height dragged beyond the slop, positive when
                // dragging up; e.g. slop 40, dy -220 and height 1000 give 180 / 600 = +0.3.
                float ratio = -Math.signum(dy) * Math.max(0f, Math.abs(dy) - touchSlop)
                    / Math.max(1f, rootLayout.getHeight() * 0.6f);
                if (brightnessSide) {
                    // Added to the level at touch-down, not the last value, so the level follows
                    // the total drag; e.g. 0.5 + 0.3 shows 80 %.
                    float brightness = Math.max(0.02f, Math.min(1f, startBrightness + ratio));
                    android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.screenBrightness = brightness;
                    activity.getWindow().setAttributes(lp);
                    brightnessChanged = true;
                    showHud(Math.round(brightness * 100),
                        activity.getString(R.string.player_brightness_percent, Math.round(brightness * 100)));
                } else if (audioManager != null) {
                    if (audioManager.isVolumeFixed()) {
                        showHud(-1, activity.getString(R.string.player_volume_fixed));
                    } else {
                        // E.g. start 5, max 15 and ratio 0.3 give 5 + round(4.5) = 10, clamped to
                        // 0..maxVolume.
                        int volume = Math.max(0, Math.min(maxVolume, startVolume + Math.round(ratio * maxVolume)));
                        try {
                            // Writes only when the level changes, and flag 0 keeps the system
                            // volume UI hidden.
                            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            }
                            showHud(maxVolume == 0 ? 0 : Math.round(volume * 100f / maxVolume),
                                activity.getString(R.string.player_volume_percent,
                                    maxVolume == 0 ? 0 : Math.round(volume * 100f / maxVolume)));
                        } catch (SecurityException exception) {
                            showHud(-1, activity.getString(R.string.player_volume_fixed));
                        }
                    }
                }
                // GESTURE_START marks only the move that begins an adjustment; later moves return
                // GESTURE_CONSUME.
                return startedAdjusting ? GESTURE_START : GESTURE_CONSUME;
            default:
                if (!adjusting) return GESTURE_IGNORE;
                break;
        }
        return GESTURE_CONSUME;
    }

    private static final int GESTURE_IGNORE = 0;
    private static final int GESTURE_START = 1;
    private static final int GESTURE_CONSUME = 2;
}
