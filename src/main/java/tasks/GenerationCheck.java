package tasks;

import java.io.InterruptedIOException;

import app.proxy.ConnectionListener;
import okhttp3.Call;
import tv.fenreren.android.ui.OpenSubtitlesClient;

/**
 * Ties one subtitle request to the client generation it started in: its calls are kept in
 * client.connections while open, and once cancelAll() or close() bumped the generation (e.g. 4
 * -> 5) a new call is cancelled at once and waiting for capacity fails with "Cancelled".
 */
public final class GenerationCheck implements ConnectionListener {
    public final int generation;
    public final OpenSubtitlesClient client;

    public GenerationCheck(int generation, OpenSubtitlesClient client) {
        this.generation = generation;
        this.client = client;
    }

    private boolean stale() {
        // A closed client counts as stale even while the generation still matches.
        return client.closed || client.generation.get() != generation;
    }

    @Override
    public void onOpened(Call call) {
        client.connections.add(call);
        // Checked after adding, so a cancelAll running at the same time cannot miss the call.
        if (stale()) call.cancel();
    }

    @Override
    public void onClosed(Call call) {
        // The call is removed on every close, whether or not it was cancelled.
        client.connections.remove(call);
    }

    @Override
    public void awaitCapacity() throws InterruptedIOException {
        // Only staleness is checked and nothing waits here, so a current request passes straight
        // through.
        if (stale()) throw new InterruptedIOException("Cancelled");
    }
}
