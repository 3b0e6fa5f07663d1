package tv.fenreren.android.livetv;

/**
 * Kind 9: the live picture check's action for one media id (PlayerEventListener hands it to the
 * picture monitor; BlackScreenDetector runs it once the frame stayed black). While that item is
 * still the one wanted, the black picture is reported and the stream handed to LibVLC, as for
 * other missing video (the switch happens once per screen).
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ActionRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        LiveTvActivity activity = ((PlayerEventListener) target).activity;
        // The check can fire after the viewer moved on. A paused screen, or a media id from an
        // older start, drops it without a report or an engine switch.
        if (!LiveTvActivity.isWantsPlayback(activity) || !value.equals(LiveTvActivity.getPendingMediaId(activity))) {
            return;
        }
        LiveTvActivity.firePlaybackEvent(activity, "black_video", (String) value, 0);
        // The result is ignored: the switch itself refuses a second change per screen and reasons
        // that start with ERROR_CODE_IO_.
        LiveTvActivity.bridgeSwitchToCompatibility(activity, "black_video");
    }
}
