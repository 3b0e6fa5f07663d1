package tv.fenreren.android.ui;

import java.util.function.BooleanSupplier;

/**
 * Asked when the native player cannot go on (a decoder error, no video after the start budget):
 * getAsBoolean() is true when the pane took over by falling back, e.g. to its web player, so the
 * native player does not retry itself.
 */
public final class DecoderFallback implements BooleanSupplier {
    public final VodPlayerPane pane;

    public DecoderFallback(VodPlayerPane pane) {
        this.pane = pane;
    }

    @Override
    public boolean getAsBoolean() {
        // A playback-entry stream steps down to the next listed resolution below the pane's cap
        // and renews its session there, e.g. 1080 -> 720; at the lowest one the player goes on.
        VodPlayerPane pane = this.pane;
        // A closed pane, a load already running or no local source leaves the native player to
        // handle the error itself.
        if (pane.closed || pane.loading || pane.localSource == null) return false;
        // The first value below the cap wins, so a one-step drop needs resolutions listed from
        // highest to lowest.
        for (Object listed : pane.resolutions) {
            int resolution = (Integer) listed;
            if (resolution < pane.maxResolution) {
                // The cap is lowered first, so a later failure steps down further, e.g. 1080, then
                // 720, then 480.
                pane.maxResolution = resolution;
                pane.beginLoad();
                return true;
            }
        }
        return false;
    }
}
