/*
 * Forwards a pull straight to EdgeEffect.onPull, reporting no consumed distance.
 */
package ui.edgeeffect;

import android.widget.EdgeEffect;

public abstract class EdgeEffectPullCompat {
    public static void pull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
