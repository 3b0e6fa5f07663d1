package tv.fenreren.android.livetv;

import app.proxy.HttpStatusException2;

/**
 * HTTP failure returned by a playlist provider.
 */
public final class PlaylistHttpException extends HttpStatusException2 {
    public final int statusCode2;

    /**
     * The status is kept in its own field besides being passed to the superclass.
     */
    public PlaylistHttpException(int status) { super(status, "Playlist provider returned HTTP " + status); this.statusCode2 = status; }
}
