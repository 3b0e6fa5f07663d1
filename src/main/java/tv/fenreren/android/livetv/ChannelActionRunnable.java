/*
 * Defers one channel-load step of the live TV activity. It captures the position, lease, channel,
 * timer, label and timestamp at construction. When run, it passes them unchanged to one of three
 * static activity methods, picked by kind.
 */
package tv.fenreren.android.livetv;

public final class ChannelActionRunnable implements Runnable {
    public final int kind;
    public final LiveTvActivity activity;
    public final Channel item;
    public final String label;
    public final PlaybackLease firstItem;
    public final int position;
    public final LaunchTimer source;
    public final long timestamp;

    /**
     * The trailing int is the kind: 0 retries the load, 1 loads now, and any other value goes
     * through the bridge method.
     */
    public ChannelActionRunnable(LiveTvActivity activity, int position, PlaybackLease playbackLease, Channel channel, LaunchTimer launchTimer, String str, long j, int i) {
        this.kind = i;
        this.activity = activity;
        this.position = position;
        this.firstItem = playbackLease;
        this.item = channel;
        this.source = launchTimer;
        this.label = str;
        this.timestamp = j;
    }

    @Override
    public final void run() {
        int i = this.kind;
        LiveTvActivity liveTvActivity = this.activity;
        String str = this.label;
        long j = this.timestamp;
        // Unknown kinds are not rejected; every value other than 0 or 1 falls to the default
        // branch.
        switch (i) {
            case 0:
                LiveTvActivity.loadChannelsRetry(liveTvActivity, this.position, this.firstItem, this.item, this.source, str, j);
                return;
            case 1:
                LiveTvActivity.loadChannelsNow(liveTvActivity, this.position, this.firstItem, this.item, this.source, str, j);
                return;
            default:
                LiveTvActivity.bridgeLoadChannels(liveTvActivity, this.position, this.firstItem, this.item, this.source, str, j);
                return;
        }
    }
}
