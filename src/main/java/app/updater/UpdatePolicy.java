/*
 * Parses and validates an update policy JSON for one package, throwing on anything out of bounds,
 * so every constructed instance has passed these checks. The raw text is kept in policyJson so
 * callers can store it and rebuild the same policy later. parseTrustedUrl checks the APK address,
 * and isUpdateAvailable compares an installed version code with the latest one.
 */
package app.updater;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdatePolicy {
    public final boolean enabled;
    public final String latestVersionName;
    public final String policyJson;
    public final String releaseNotes;
    public final String sha256;
    public final int latestVersionCode;
    public final int minimumVersionCode;
    public final String apkUrl;

    public UpdatePolicy(String policyJson, String packageName) throws MalformedURLException, URISyntaxException, JSONException {
        JSONObject json = new JSONObject(policyJson);
        this.policyJson = policyJson;
        // Only schemaVersion 1 for the caller's own package is accepted. A missing required key
        // makes the get calls throw JSONException.
        if (json.getInt("schemaVersion") != 1 || !packageName.equals(json.getString("packageName"))) {
            throw new IllegalArgumentException("Wrong update policy");
        }
        this.enabled = json.getBoolean("enabled");
        this.latestVersionCode = json.getInt("latestVersionCode");
        this.minimumVersionCode = json.getInt("minimumVersionCode");
        this.latestVersionName = json.getString("latestVersionName");
        this.apkUrl = json.getString("apkUrl");
        this.sha256 = json.getString("sha256");
        JSONObject localizedNotes = json.optJSONObject("releaseNotesLocalized");
        String notes;
        if (localizedNotes != null) {
            // Prefer the full language tag, then the language, then the default notes
            Locale locale = Locale.getDefault();
            // For a default locale of pt-BR, the key pt-BR is tried first, then pt, then the
            // top-level releaseNotes, or empty if none exists.
            String localized = localizedNotes.optString(locale.toLanguageTag(), "");
            if (localized.isEmpty()) {
                localized = localizedNotes.optString(locale.getLanguage(), "");
            }
            notes = localized.isEmpty() ? json.optString("releaseNotes", "") : localized;
        } else {
            notes = json.optString("releaseNotes", "");
        }
        this.releaseNotes = notes;
        // Requires 1 <= minimum <= latest, a name of at most 60 chars, notes of at most 3000
        // chars, and a 64-digit hex SHA-256. For example, minimum 5 with latest 4 fails.
        if (this.latestVersionCode >= 1 && this.minimumVersionCode >= 1 && this.minimumVersionCode <= this.latestVersionCode && this.latestVersionName.length() <= 60 && this.releaseNotes.length() <= 3000 && this.sha256.matches("[0-9a-fA-F]{64}")) {
            // The returned URL is discarded; only the exceptions it may throw matter here.
            parseTrustedUrl(this.apkUrl);
            return;
        }
        throw new IllegalArgumentException("Invalid update policy");
    }

    public static URL parseTrustedUrl(String str) throws MalformedURLException, URISyntaxException {
        URL url = new URL(str);
        // toURI throws URISyntaxException for strings that URL accepts but that are not valid
        // URIs.
        url.toURI();
        // Rejects non-https, an empty host, user info, a fragment, port 0 or above 65535, and any
        // control character, space, DEL or backslash. getPort is -1 when no port is given, which
        // passes.
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null || url.getRef() != null || url.getPort() == 0 || url.getPort() > 65535 || str.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) {
            throw new IllegalArgumentException("Untrusted update URL");
        }
        return url;
    }

    public final boolean isUpdateAvailable(int installedVersionCode) {
        // A disabled policy never reports an update, and minimumVersionCode plays no part in this
        // test.
        return this.enabled && installedVersionCode < this.latestVersionCode;
    }
}
