/*
 * Restyles one of the player pane's three track buttons as it gains or loses focus: index 0 picks
 * the quality button, 1 the audio button, and any other value the subtitles button. A focused
 * button gets the accent background with black text. An unfocused one goes back to a fixed dark
 * background with the primary text color.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.widget.TextView;

import tv.fenreren.android.MainActivity;

public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final VodPlayerPane owner;

    public final MainActivity activity;

    public final int index;

    public ButtonFocusListener(VodPlayerPane owner, MainActivity activity, int index) {
        this.index = index;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The three branches differ only in which button they restyle, so a change to the styling
        // has to be made in each of them.
        switch (index) {
            case 0: {
                TextView button = owner.qualityButton;
                button.setBackground(ThemeUtils.createRoundedDrawable(hasFocus ? ThemeUtils.colorAccent : 0xEE20313B, 10, activity));
                button.setTextColor(hasFocus ? 0xFF000000 : ThemeUtils.colorTextPrimary);
                // Only losing focus reaches showControls on the pane; gaining focus changes the
                // styling alone.
                if (!hasFocus) owner.showControls();
                return;
            }
            case 1: {
                TextView button = owner.audioButton;
                button.setBackground(ThemeUtils.createRoundedDrawable(hasFocus ? ThemeUtils.colorAccent : 0xEE20313B, 10, activity));
                button.setTextColor(hasFocus ? 0xFF000000 : ThemeUtils.colorTextPrimary);
                if (!hasFocus) owner.showControls();
                return;
            }
            default: {
                TextView button = owner.subtitlesButton;
                button.setBackground(ThemeUtils.createRoundedDrawable(hasFocus ? ThemeUtils.colorAccent : 0xEE20313B, 10, activity));
                button.setTextColor(hasFocus ? 0xFF000000 : ThemeUtils.colorTextPrimary);
                if (!hasFocus) owner.showControls();
                return;
            }
        }
    }
}
