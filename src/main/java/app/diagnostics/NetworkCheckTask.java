package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network check of the diagnostics: kind 0 re-reads the whole network state (before API 24, and
 * when a new default network appears), kind 1 re-reads the tracked network's capabilities. A
 * snapshot that differs from the last one stored is recorded as "network_change".
 */
public final class NetworkCheckTask implements Runnable {
    public final NetworkDiagnostics owner;
    public final int kind;

    public NetworkCheckTask(NetworkDiagnostics owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        NetworkDiagnostics diagnostics = owner;
        try {
            JSONObject snapshot;
            if (kind == 0) {
                Context context = diagnostics.context;
                // Before watch() sets the context there is nothing to read, and nothing is stored.
                if (context == null) return;
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetwork needs API 23. Below that, network and capabilities keep their
                // old values and only the snapshot below is used.
                if (manager != null && Build.VERSION.SDK_INT >= 23) {
                    diagnostics.network = manager.getActiveNetwork();
                    diagnostics.capabilities = diagnostics.network == null ? null : manager.getNetworkCapabilities(diagnostics.network);
                }
                snapshot = ConnectivityAudioHelper.getActiveNetworkState(context);
            } else {
                snapshot = ConnectivityAudioHelper.networkToJson(diagnostics.network, diagnostics.capabilities, null)
                        .put("source", "network_callback");
            }
            // The source differs between the two checks; only the network itself decides a change.
            String state = new JSONObject(snapshot.toString()).put("source", "").toString();
            // lastSnapshot is null before the first check, so the first snapshot is always
            // recorded.
            if (state.equals(diagnostics.lastSnapshot)) return;
            diagnostics.lastSnapshot = state;
            // The stored event keeps its real source; only the copy used for comparison has it
            // blanked.
            DiagnosticsManager.recordEvent("network_change", snapshot);
        } catch (JSONException | RuntimeException error) {
            // A failed check leaves lastSnapshot unchanged, so the next check compares against the
            // last snapshot that was stored.
            DiagnosticsManager.recordException("network_check_failed", error);
        }
    }
}
