package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import okhttp3.Call;
import okhttp3.EventListener;
import org.videolan.libvlc.MediaPlayer;

/**
 * One R8-merged callback class; {@code kind} picks the role and {@code target} its object:
 * 1 the LibVLC event listener of a LiveVlcPlayer (each event is handed to the main thread as a
 * PlayerEventTask of the current generation, e.g. Buffering 50 % gives what 259, progress 50);
 * 2 the identity callback of LiveTvApiClient; 3 the OkHttp EventListener.Factory of a
 * LiveTvClient; 4 (LinkedHashMap) and 6 (HashMap) a handler that fills a category id → name map
 * from an Xtream get_live_categories reply; 5 a LeaseCallback passing each channel on to the
 * wrapped one; as StorageWriter's callback it is told when the writer finished.
 */
public final class MultiListener implements MediaPlayer.EventListener, EventListener.Factory, PlaylistHandler, LeaseCallback {
    public final int kind;
    public final Object target;

    public MultiListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only a kind 1 target fits this cast; any other throws ClassCastException.
        LiveVlcPlayer player = (LiveVlcPlayer) target;
        // Vout events carry the video output count and all others the ES-changed id, so one int
        // serves both.
        int extra = event.type == MediaPlayer.Event.Vout ? event.getVoutCount() : event.getEsChangedID();
        // The generation is read when the event arrives, so the task keeps the generation the
        // event belongs to even if playback restarts before the main thread runs it.
        player.mainHandler.post(new PlayerEventTask(player, player.playbackGeneration, event.type, event.getBuffering(), extra));
    }

    @Override
    public EventListener create(Call call) {
        // Kind 3: each call of a LiveTvClient (the live screen's stream session, the DVR's) reports
        // its stages to that session and an HTTP failure to the diagnostics (live_stream_http_failure).
        return new NetworkEventListener((LiveTvClient) target);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(PlaylistLimitReader reader, String value) throws IOException, InterruptedException, URISyntaxException {
        ((Map<String, String>) target).putAll(XtreamUtils.parseCategories(reader));
    }

    @Override
    public void accept(Channel channel) throws IOException, InterruptedException {
        ((LeaseCallback) target).accept(channel);
    }

    /**
     * StorageWriter finished: error is null after a clean finish. An error ends the capture of the
     * DVR service (target), its message becoming the status, e.g. "Storage cannot keep up. ...".
     */
    public void onFinished(IOException error) {
        // A null error leaves the service running, and a target that is not a DvrService is
        // ignored.
        if (error != null && target instanceof DvrService service) {
            service.statusText = error.getMessage();
            service.shutdown();
        }
    }
}
