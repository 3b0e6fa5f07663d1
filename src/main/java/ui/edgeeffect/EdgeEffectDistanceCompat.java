/*
 * Calls EdgeEffect's distance methods and falls back when they throw any Throwable, such as a
 * missing method: distance then reads as 0, and a pull goes to onPull and reports 0 consumed.
 */
package ui.edgeeffect;

import android.widget.EdgeEffect;

public abstract class EdgeEffectDistanceCompat {
    public static float getDistance(EdgeEffect edgeEffect) {
        try {
            return edgeEffect.getDistance();
        } catch (Throwable unused) {
        }
        return 0.0f;
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        try {
            return edgeEffect.onPullDistance(deltaDistance, displacement);
        } catch (Throwable unused) {
            edgeEffect.onPull(deltaDistance, displacement);
            return 0.0f;
        }
    }
}
