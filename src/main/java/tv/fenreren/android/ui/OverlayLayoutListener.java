/*
 * On each global layout, marks the anchor focusable and keeps a highlight drawable sized to the
 * view in slot 0 of targets, drawn on that view's overlay. Once that view is no longer a focusable
 * target, the highlight is removed and the slot is cleared. The targets array is held by
 * reference, so the caller sees the cleared slot.
 */
package tv.fenreren.android.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import device.TvUtils;

public final class OverlayLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final GradientDrawable highlight;

    public OverlayLayoutListener(View anchor, View[] targets, GradientDrawable highlight) {
        this.anchor = anchor;
        this.targets = targets;
        this.highlight = highlight;
    }

    public final View anchor;

    public final View[] targets;

    @Override
    public final void onGlobalLayout() {
        TvUtils.makeFocusable(this.anchor);
        View[] viewArr = this.targets;
        View view = viewArr[0];
        if (view != null) {
            if (!TvUtils.isFocusableTarget(view)) {
                // The slot is cleared after the drawable is removed, so later layouts skip the
                // work until a new target is stored.
                this.targets[0].getOverlay().remove(this.highlight);
                this.targets[0] = null;
                return;
            }
            // Inset by one pixel on each side. A 200x100 view gives bounds (1,1,199,99). The max
            // keeps the right and bottom edges at 1 or more for views of zero size.
            this.highlight.setBounds(1, 1, Math.max(1, this.targets[0].getWidth() - 1), Math.max(1, this.targets[0].getHeight() - 1));
        }
    }
}
