package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import okhttp3.HttpUrl;
import org.junit.Before;
import org.junit.Test;

/** J50: numeric stream origins go through the playlist's public domain, or are refused. */
public class PlaylistDomainPolicyTest {
    @Before
    public void reset() {
        // The policy is static state; clearing it keeps another test's mapping from carrying over.
        PlaylistDomainPolicy.resolvedHosts.clear();
        PlaylistDomainPolicy.policyDomain = "";
        PlaylistDomainPolicy.policyActive = false;
    }

    @Test
    public void rewritesNumericStreamHostsOfAMappedPlaylist() throws Exception {
        PlaylistDomainPolicy.setPublicDomain("http://198.51.100.4:8080/get.php", "iptv.example");
        // A numeric stream host of the mapped playlist is rewritten with port and path kept; a
        // named host is left alone.
        assertEquals("http://iptv.example:8080/live/u/p/1.ts",
                PlaylistDomainPolicy.resolveStreamUrl("http://198.51.100.4:8080/get.php", "http://198.51.100.9:8080/live/u/p/1.ts"));
        assertEquals("http://cdn.example/live/1.ts",
                PlaylistDomainPolicy.resolveStreamUrl("http://198.51.100.4:8080/get.php", "http://cdn.example/live/1.ts"));
        // An invalid host name throws rather than producing a URL.
        assertThrows(IOException.class, () -> PlaylistDomainPolicy.rewriteHost("http://198.51.100.9/a.ts", "not a host"));
    }

    @Test
    public void blocksNumericOriginsUnlessThePolicyAllowsAny() throws Exception {
        PlaylistDomainPolicy.checkOriginAllowed(HttpUrl.get("http://iptv.example/a.m3u8"));
        // With no policy, both IPv4 and IPv6 literal hosts are refused.
        assertThrows(IOException.class, () -> PlaylistDomainPolicy.checkOriginAllowed(HttpUrl.get("http://198.51.100.9/a.m3u8")));
        assertThrows(IOException.class, () -> PlaylistDomainPolicy.checkOriginAllowed(HttpUrl.get("http://[2001:db8::1]/a.m3u8")));
        // An empty public domain lets numeric origins through.
        PlaylistDomainPolicy.setPublicDomain("http://198.51.100.4/get.php", "");
        PlaylistDomainPolicy.checkOriginAllowed(HttpUrl.get("http://198.51.100.9/a.m3u8"));
    }
}
