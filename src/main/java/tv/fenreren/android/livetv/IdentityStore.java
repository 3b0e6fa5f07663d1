package tv.fenreren.android.livetv;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The live-TV installation identity kept in LiveTvApiClient's "live_tv_identity" preferences
 * ("token", "device_id_v1"). A missing value is created once as a random UUID and saved, e.g. a
 * fresh install gets two new UUIDs; later calls return the same pair.
 */
public final class IdentityStore {
    private IdentityStore() {
    }

    public static q0.t_2 loadOrCreate(RecordingStore store, MultiListener callback) {
        SharedPreferences prefs = ((LiveTvApiClient) store.directory).prefs;
        String token = prefs.getString("token", null);
        String deviceId = prefs.getString("device_id_v1", null);
        // An empty value counts as missing, the same as null.
        if (token == null || token.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            // Only the missing value is replaced, so a stored token survives the loss of the
            // device id.
            if (token == null || token.isEmpty()) token = UUID.randomUUID().toString();
            if (deviceId == null || deviceId.isEmpty()) deviceId = UUID.randomUUID().toString();
            // The pair is saved here, so later calls read back the same values.
            store.saveIdentity(token, deviceId);
        }
        return new q0.t_2(token, deviceId);
    }
}
