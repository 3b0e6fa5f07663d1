/*
 * Handles layout changes in one of two ways chosen by kind: kind 0 shrinks a movie card's badge
 * text until it fits the badge width, and any other kind asks the subtitle controller to update
 * its layout.
 */
package tv.fenreren.android.ui;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0:
                MovieCardView owner = (MovieCardView) target;
                TextView title = owner.badgeView;
                float okWidth = title.getWidth() - title.getCompoundPaddingLeft() - title.getCompoundPaddingRight();
                // Measures with a copy of the paint set to 15 sp, so the badge's current size does
                // not affect the result.
                Paint countText = new Paint(title.getPaint());
                float scaledDensity = owner.getResources().getDisplayMetrics().scaledDensity;
                countText.setTextSize(15f * scaledDensity);
                float measuredWidth = countText.measureText(title.getText().toString());
                // Scales 15 sp by available over measured width and clamps the result to 8..15;
                // e.g. 150 px available for 300 px measured gives 7.5, raised to 8. Empty text
                // measures 0 and keeps 15.
                float step = measuredWidth <= 0f ? 15f : Math.max(8f, Math.min(15f, 15f * okWidth / measuredWidth));
                // getTextSize is in pixels, so dividing by scaledDensity compares sp with sp; the
                // 0.1 tolerance skips a setTextSize that would barely change the size.
                if (Math.abs((title.getTextSize() / scaledDensity) - step) > 0.1f) {
                    title.setTextSize(step);
                }
                return;
            default:
                ((NativeSubtitleController) target).updateLayout();
                return;
        }
    }
}
