/*
 * Returns a stable identifier, read from or written into a JSON object, according to the mode.
 * Mode 3 returns sdk_id from the JSON, otherwise the device_id cached in one preferences file,
 * otherwise a new random UUID, and writes the chosen value back into the JSON. Any other mode does
 * the same for installation_id against a second preferences file. When neither source passes
 * InstallationId.isValidInstallId, it generates a 24-digit id and also fills in the campaign
 * fields on that path.
 */
package app.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bravemex.protobuf.w0_2;

import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.JsonValueReader;
import app.control.InstallationId;

public final class IdentityResolver implements JsonValueReader {
    public final int mode;
    public final Context context;

    public IdentityResolver(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public Object parse(JSONObject json) throws JSONException {
        switch (mode) {
            case 3:
                // A blank id, including one made only of whitespace, falls through to the cached
                // value.
                String id = json.optString("sdk_id", null);
                if (id != null && !id.trim().isEmpty()) {
                    return id;
                }
                SharedPreferences prefs = this.context.getSharedPreferences(
                        "popdroid_sdk", Context.MODE_PRIVATE);
                String cached = prefs.getString("device_id", null);
                if (cached != null && !cached.trim().isEmpty()) {
                    // The cached value is copied into the JSON, so later reads of the same object
                    // find it directly.
                    json.put("sdk_id", cached);
                    id = cached;
                } else {
                    String generated = UUID.randomUUID().toString();
                    json.put("sdk_id", generated);
                    id = generated;
                }
                return id;
            default:
                Random random = InstallationId.random;
                String existing = json.optString("installation_id", null);
                if (InstallationId.isValidInstallId(existing)) {
                    return existing;
                }
                Context ctx = this.context;
                SharedPreferences installPrefs = ctx.getSharedPreferences(
                        "fenreren_installation", Context.MODE_PRIVATE);
                existing = installPrefs.getString("device_id", null);
                if (InstallationId.isValidInstallId(existing)) {
                    json.put("installation_id", existing);
                    return existing;
                }
                // 24 digits, the first one non-zero.
                StringBuilder sb = new StringBuilder(24);
                // 49 and 48 are the character codes of '1' and '0', so the first character is 1 to
                // 9 and each later one is 0 to 9.
                sb.append((char) (random.nextInt(9) + 49));
                while (sb.length() < 24) {
                    sb.append((char) (random.nextInt(10) + 48));
                }
                String newId = sb.toString();
                json.put("installation_id", newId);
                String currentCampaign = json.optString(
                        "advertiser_original_campaign", "");
                String rawIdentity = json.optString(
                        "advertiser_new_identity", "");
                // First usable value wins: stored campaign, new identity, then the built-in default.
                String resolved = "";
                if (w0_2.r(currentCampaign)) {
                    resolved = currentCampaign;
                } else if (w0_2.r(rawIdentity)) {
                    resolved = rawIdentity;
                } else if (w0_2.r("internal_camp01")) {
                    resolved = "internal_camp01";
                }
                // An empty result means no candidate passed w0_2.r, and both campaign fields stay
                // as they were.
                if (!resolved.isEmpty()) {
                    json.put("advertiser_original_campaign", resolved);
                    try {
                        PackageManager pm = ctx.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
                        // Only on a fresh install: first install and last update within two seconds.
                        if (pi.firstInstallTime > 0
                                && Math.abs(pi.firstInstallTime - pi.lastUpdateTime)
                                < 2000L) {
                            json.put("advertiser_new_identity", resolved);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {}
                }
                // The new id is returned even when the package lookup fails and the campaign step
                // is skipped.
                return newId;
        }
    }
}
