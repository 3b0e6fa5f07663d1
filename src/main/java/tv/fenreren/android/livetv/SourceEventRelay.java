/*
 * emit first takes the session's lock and may make this source the session's active stream, then
 * forwards the message to the activity outside the lock. newCall simply delegates to the owning
 * source.
 */
package tv.fenreren.android.livetv;

/** Relays events of a stream source to its session and opens the source's calls. */
public final class SourceEventRelay implements okhttp3.Call.Factory {

    public final TvStreamSource owner;

    public SourceEventRelay(TvStreamSource owner) { this.owner = owner; }

    public void emit(String str) {
        TvStreamSource source = owner;
    synchronized (source.owner) {
        LiveTvClient session = source.owner;
        // Promotion needs an open live session with resetOnFailure set, a non-null sniffBuffer and
        // no active stream yet, so the first source that qualifies wins.
        if (!session.closed && session.resetOnFailure && session.live && source.sniffBuffer != null && session.activeStream == null) {
            source.transferred = true;
            source.owner.activeStream = source;
        }
    }
    PlaylistTask eventListener = source.owner.eventListener;
    if (eventListener != null) {
        LiveTvActivity.onSourceMessage((LiveTvActivity) eventListener.first, (LiveTvClient) eventListener.second, str);
    }
    }

    @Override
    public okhttp3.Call newCall(okhttp3.Request request) {
        return owner.newCall(request);
    }
}
