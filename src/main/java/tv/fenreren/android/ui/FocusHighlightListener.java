/*
 * Restyles one of the controller's buttons when its focus changes: mode 0 the quality button, mode
 * 1 the size button, any other mode the subtitles button. When focus is gained, the button shows
 * black text on a rounded accent background, and the controller's auto-hide timeout is 0. When
 * focus is lost, it shows the primary text colour on a fixed rounded colour, and the timeout goes
 * back to 3000 ms. The three branches differ only in which button they touch.
 */
package tv.fenreren.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public final class FocusHighlightListener implements android.view.View.OnFocusChangeListener {
    public final int mode;
    public final NativeSubtitleController controller;
    public final Activity activity;

    public FocusHighlightListener(NativeSubtitleController nativeSubtitleController, Activity activity, int i) {
        this.mode = i;
        this.controller = nativeSubtitleController;
        this.activity = activity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.mode) {
            case 0:
                Button btn1 = this.controller.qualityButton;
                // -16777216 is 0xFF000000, opaque black.
                btn1.setTextColor(z ? -16777216 : ThemeUtils.colorTextPrimary);
                btn1.setBackground(ThemeUtils.createRoundedDrawable(z ? ThemeUtils.colorAccent : -585092805, 10.0F, this.activity));
                // A timeout of 0 keeps the player controls from hiding on their own while the
                // button has focus. Losing focus restores auto-hide after 3 seconds.
                this.controller.playerView.setControllerShowTimeoutMs(z ? 0 : 3000);
                return;
            case 1:
                Button btn2 = this.controller.sizeButton;
                btn2.setTextColor(z ? -16777216 : ThemeUtils.colorTextPrimary);
                // Same styling as mode 0, applied to the size button.
                btn2.setBackground(ThemeUtils.createRoundedDrawable(z ? ThemeUtils.colorAccent : -585092805, 10.0F, this.activity));
                this.controller.playerView.setControllerShowTimeoutMs(z ? 0 : 3000);
                return;
            default:
                Button btn3 = this.controller.subtitlesButton;
                btn3.setTextColor(z ? -16777216 : ThemeUtils.colorTextPrimary);
                // Same styling as mode 0, applied to the subtitles button.
                btn3.setBackground(ThemeUtils.createRoundedDrawable(z ? ThemeUtils.colorAccent : -585092805, 10.0F, this.activity));
                this.controller.playerView.setControllerShowTimeoutMs(z ? 0 : 3000);
                return;
        }
    }
}
