/*
 * Builds the live-TV controls that sit on the video inside the given FrameLayout. Previous and
 * next buttons sit at the left and right middle; they start hidden and run the supplied tasks when
 * clicked. A hidden channel label sits near the top. attachPlayerView then links D-pad focus
 * between the PlayerView's play/pause control and both buttons, and setNavButtonsVisibility hands
 * focus back to the PlayerView when it hides a button that has focus.
 */
package tv.fenreren.android.livetv;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import tv.fenreren.android.R;
import tv.fenreren.android.ui.ThemeUtils;

public final class ChannelOverlay {
    public final Button previousButton;
    public final Button nextButton;
    public final TextView channelLabel;
    /**
     * Null until attachPlayerView runs; setNavButtonsVisibility checks for null before it moves
     * focus.
     */
    public PlayerView playerView;
    public final FadeOutRunnable hideTask;

    public ChannelOverlay(LiveTvActivity activity, FrameLayout videoContainer,
                          LiveTvActionTask previousAction, LiveTvActionTask nextAction) {
        previousButton = createButton(activity, videoContainer, "\u23EE", R.string.channel_previous,
                Gravity.START, previousAction);
        nextButton = createButton(activity, videoContainer, "\u23ED", R.string.channel_next,
                Gravity.END, nextAction);
        // Runs before playerView is set, so only the visibility changes here and no focus is
        // moved.
        setNavButtonsVisibility(View.GONE);

        channelLabel = ThemeUtils.createBoldLabel(activity, "", 18f);
        channelLabel.setGravity(Gravity.CENTER);
        channelLabel.setMaxLines(2);
        channelLabel.setTextColor(Color.WHITE);
        channelLabel.setBackground(ThemeUtils.createRoundedDrawable(-803659496, 12f, activity));
        channelLabel.setPadding(ThemeUtils.dpToPx(activity, 16f), ThemeUtils.dpToPx(activity, 8f),
                ThemeUtils.dpToPx(activity, 16f), ThemeUtils.dpToPx(activity, 8f));
        // Not focusable or clickable, so D-pad navigation passes over the label to the buttons and
        // player controls.
        channelLabel.setFocusable(false);
        channelLabel.setClickable(false);
        channelLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The 70dp side margins keep the label clear of the buttons, which each reach 68dp in from
        // their edge (56dp wide plus a 12dp margin).
        labelParams.setMargins(ThemeUtils.dpToPx(activity, 70f), ThemeUtils.dpToPx(activity, 12f),
                ThemeUtils.dpToPx(activity, 70f), 0);
        videoContainer.addView(channelLabel, labelParams);
        hideTask = new FadeOutRunnable(this, 0);
        channelLabel.addOnAttachStateChangeListener(new AttachStateListener(0, this));
    }

    public static Button createButton(LiveTvActivity activity, FrameLayout videoContainer, String label,
                                      int contentDescription, int horizontalGravity, Runnable action) {
        Button button = new Button(activity);
        // A generated id lets attachPlayerView link D-pad focus to this button, because the
        // next-focus setters take view ids.
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTextSize(26f);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(activity.getString(contentDescription));
        button.setFocusable(true);
        button.setTextColor(Color.WHITE);
        button.setBackground(ThemeUtils.createRoundedDrawable(-1725943493, 28f, activity));
        button.setOnFocusChangeListener(new FocusStyler(0, activity, button));
        button.setOnClickListener(new RunnableClickListener(action, 0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ThemeUtils.dpToPx(activity, 56f),
                ThemeUtils.dpToPx(activity, 56f),
                horizontalGravity | Gravity.CENTER_VERTICAL);
        params.setMargins(ThemeUtils.dpToPx(activity, 12f), 0, ThemeUtils.dpToPx(activity, 12f), 0);
        videoContainer.addView(button, params);
        return button;
    }

    public final void attachPlayerView(PlayerView view) {
        playerView = view;
        View playPauseButton = view.findViewById(R.id.exo_play_pause);
        // The links are made only when the PlayerView layout has a play/pause control with this
        // id. Left and right from it reach the previous and next buttons, and right, left or down
        // from those buttons return to it.
        if (playPauseButton != null) {
            playPauseButton.setNextFocusLeftId(previousButton.getId());
            playPauseButton.setNextFocusRightId(nextButton.getId());
            previousButton.setNextFocusRightId(playPauseButton.getId());
            nextButton.setNextFocusLeftId(playPauseButton.getId());
            previousButton.setNextFocusDownId(playPauseButton.getId());
            nextButton.setNextFocusDownId(playPauseButton.getId());
        }
    }

    public final void hideOverlay() {
        // The pending hide task is removed first, so it cannot run later against the label that is
        // hidden here.
        channelLabel.removeCallbacks(hideTask);
        channelLabel.animate().cancel();
        channelLabel.setVisibility(View.GONE);
    }

    public final void setNavButtonsVisibility(int visibility) {
        // Focus is read before the visibility changes, because a hidden button drops its focus.
        // Any value other than VISIBLE counts as hiding; if a button held focus and playerView is
        // attached, focus then moves to the PlayerView.
        boolean focused = previousButton.hasFocus() || nextButton.hasFocus();
        previousButton.setVisibility(visibility);
        nextButton.setVisibility(visibility);
        if (visibility == View.VISIBLE || !focused || playerView == null) {
            return;
        }
        playerView.requestFocus();
    }
}
