package callbacks;

/**
 * Where a home rail belongs: the content kind it shows (a media.ContentKind) and the activity
 * (a MainActivity) it is posted to, e.g. (ContentKind.MOVIE, activity).
 */
public final class PlaybackContext {
    public final Object kind;
    public final Object activity;

    /**
     * Both references are stored as plain Object, with nothing checked.
     */
    public PlaybackContext(Object kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
