/*
 * Supplies the player field of the given VideoPlayerView, read again on each get() call.
 */
package tv.fenreren.android.ui;

import java.util.function.Supplier;

public final class PlayerSupplier implements Supplier {
    public final VideoPlayerView player;

    public PlayerSupplier(VideoPlayerView player) {
        this.player = player;
    }

    @Override
    public final Object get() {
        return player.player;
    }
}
