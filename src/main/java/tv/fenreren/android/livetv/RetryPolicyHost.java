package tv.fenreren.android.livetv;

/** LiveTvRetryPolicy's host: the stream session (LiveTvClient) and the screen (LiveTvActivity). */
public final class RetryPolicyHost {
    /**
     * Both references are set once at construction; the host holds no other state.
     */
    public final LiveTvClient client;
    public final LiveTvActivity activity;

    public RetryPolicyHost(LiveTvClient client, LiveTvActivity activity) {
        this.client = client;
        this.activity = activity;
    }
}
