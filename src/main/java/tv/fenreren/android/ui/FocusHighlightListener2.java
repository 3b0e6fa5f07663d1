package tv.fenreren.android.ui;

import android.view.View;
import android.widget.TextView;

/**
 * Accent styling of the web player's own buttons: a focused button gets the accent background and
 * black text. Kind 0 (the +-15 s seek buttons) falls back to the translucent dark 0xEE20313B and
 * keeps the controls shown when focus moves on; kind 1 (the back label) falls back to the surface
 * colour.
 */
public final class FocusHighlightListener2 implements View.OnFocusChangeListener {
    public final VodPlayerPane owner;
    public final TextView label;
    public final int kind;

    public FocusHighlightListener2(VodPlayerPane owner, TextView label, int kind) {
        this.owner = owner;
        this.label = label;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 0xEE alpha leaves the seek buttons slightly see-through over the video.
        int idle = kind == 0 ? 0xEE20313B : ThemeUtils.colorSurface;
        label.setBackground(ThemeUtils.createRoundedDrawable(hasFocus ? ThemeUtils.colorAccent : idle, 10, label.getContext()));
        label.setTextColor(hasFocus ? 0xFF000000 : ThemeUtils.colorTextPrimary);
        // Only losing focus re-shows the controls, so moving from one seek button to the other
        // keeps them up.
        if (kind == 0 && !hasFocus) owner.showControls();
    }
}
