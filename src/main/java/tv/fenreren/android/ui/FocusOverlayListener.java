package tv.fenreren.android.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.graphics.drawable.GradientDrawable;

import device.TvUtils;

/**
 * Moves the focus outline to each newly focused target: the stroke leaves the overlay of the view
 * in attachedOverlay[0] and goes into the new view's overlay, inset 1 px, e.g. a 100x40 button
 * gets bounds (1,1,99,39). Views that are not focus targets (TvUtils.isFocusableTarget) keep the
 * outline where it is.
 */
public final class FocusOverlayListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final View[] attachedOverlay;
    public final GradientDrawable stroke;

    public FocusOverlayListener(View[] attachedOverlay, GradientDrawable stroke) {
        this.attachedOverlay = attachedOverlay;
        this.stroke = stroke;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // When focus moves to null or to a non-target, the outline stays on the last target.
        if (newFocus == null || !TvUtils.isFocusableTarget(newFocus)) return;
        // The drawable is removed from the old overlay first, so it shows on one view only.
        if (attachedOverlay[0] != null) attachedOverlay[0].getOverlay().remove(stroke);
        // Math.max keeps the bounds from going negative on a view not laid out yet, e.g. width 0
        // gives a right edge of 1.
        stroke.setBounds(1, 1, Math.max(1, newFocus.getWidth() - 1), Math.max(1, newFocus.getHeight() - 1));
        newFocus.getOverlay().add(stroke);
        attachedOverlay[0] = newFocus;
    }
}
