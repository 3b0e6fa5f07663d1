package tv.fenreren.android.livetv;

import java.io.IOException;
import org.json.JSONArray;

/**
 * Thrown when every host of a provider failed: the last HTTP status (0 = no response) and the
 * attempts made, e.g. status 503 after [{"host":"a.example","status":503}, ...].
 */
public final class ProviderExhaustedException extends IOException {
    public final int statusCode;
    public final JSONArray triedDomains;

    public ProviderExhaustedException(int status, IOException cause, JSONArray attempts) {
        // The status also appears in the message, e.g. "Provider unavailable (503)", or "(0)" with
        // no response.
        super("Provider unavailable (" + status + ")", cause);
        this.statusCode = status;
        // The attempts array is kept as passed, not copied.
        this.triedDomains = attempts;
    }
}
