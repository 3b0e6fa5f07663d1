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
        throw new UnsupportedOperationException("not yet: VOD player: web player, native player, subtitles, trailer preview");
    }
}
