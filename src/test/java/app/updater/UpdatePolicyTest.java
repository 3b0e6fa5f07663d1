package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J86: the update policy is validated before anything is offered. */
public class UpdatePolicyTest {
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest in hex; the "abc" case below shows
     * that a shorter value is refused.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Builds a schema-1 policy by string concatenation, so pkg, url and sha must not contain
     * quotes or backslashes.
     */
    static String policy(String pkg, int latest, int minimum, String url, String sha) {
        return "{\"schemaVersion\":1,\"packageName\":\"" + pkg + "\",\"enabled\":true,\"latestVersionCode\":" + latest
                + ",\"minimumVersionCode\":" + minimum + ",\"latestVersionName\":\"1.3.0\",\"apkUrl\":\"" + url
                + "\",\"sha256\":\"" + sha + "\",\"releaseNotes\":\"Fixes\"}";
    }

    @Test
    public void offersANewerVersionOnly() throws Exception {
        UpdatePolicy p = new UpdatePolicy(policy("tv.fenreren.android", 150, 140, "https://files.example/a.apk", SHA), "tv.fenreren.android");
        assertEquals("Fixes", p.releaseNotes);
        // An update is offered only below latestVersionCode: 146 is offered 150, and 150 itself is
        // not.
        assertTrue(p.isUpdateAvailable(146));
        assertFalse(p.isUpdateAvailable(150));
    }

    @Test
    public void refusesWrongPackageBadHashAndUntrustedUrls() {
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy(policy("other.app", 150, 140, "https://files.example/a.apk", SHA), "tv.fenreren.android"));
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy(policy("tv.fenreren.android", 150, 140, "https://files.example/a.apk", "abc"), "tv.fenreren.android"));
        // A latest version (140) below the minimum version (150) is refused.
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy(policy("tv.fenreren.android", 140, 150, "https://files.example/a.apk", SHA), "tv.fenreren.android"));
        // parseTrustedUrl refuses plain http and URLs that carry user info.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.parseTrustedUrl("http://files.example/a.apk"));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.parseTrustedUrl("https://u:p@files.example/a.apk"));
    }
}
