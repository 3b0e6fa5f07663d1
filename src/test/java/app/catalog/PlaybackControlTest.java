package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import app.proxy.HttpStatusException2;
import java.io.IOException;
import media.ContentKind;
import media.MediaItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J11: provider config, providers and entry URL of a film, then resolve and renew its session at the S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackControlTest {
    @Test
    public void resolveAndRenewAMovie() throws Exception {
        server.StubServers.ensureRunning();
        // The config is refreshed first, so the disabled-provider list used below is current.
        PlaybackApi.refreshConfig();
        MediaItem film = new MediaItem("tt0000001", ContentKind.MOVIE, "The Lighthouse Keeper's Daughter", 2019);
        film.sources = new JSONArray("[{provider:vidsrc,audio_language:en},{provider:harbor,audio_language:de},{provider:lantern,audio_language:de}]");
        film.audioLanguage = "de";
        film.preferredProvider = "lantern";                                    // listed but disabled in the config
        // Only enabled providers offering the chosen audio language remain: vidsrc is English
        // only, and lantern is disabled.
        assertEquals("[harbor]", PlaybackApi.availableProviders(film).toString());
        String entry = PlaybackApi.buildEntryUrl(film, 0, 0);
        // The disabled preferred provider is sent empty rather than by name.
        assertTrue(entry, entry.contains("audio_language=de&preferred_provider=&season=0"));
        PlaybackSource resolved = PlaybackApi.resolvePlayback(720, entry, null);
        assertEquals("harbor direct", resolved.provider + " " + resolved.kind);
        assertEquals("https://media-one.example/hls/tt0000001/720/master.m3u8", resolved.url);
        // Passing the earlier session renews it: the session stays the same and only the
        // resolution changes.
        PlaybackSource renewed = PlaybackApi.resolvePlayback(480, entry, resolved.session);
        assertEquals(resolved.session, renewed.session);
        assertEquals(480, renewed.resolution);
        try {                                                                   // an entry on another host is refused before any request
            PlaybackApi.resolvePlayback(720, entry.replace("content-service.example", "media-one.example"), null);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid playback entry", e.getMessage());
        }
        try {                                                                   // a 4xx is final, not retried on the mirror
            // tt0000099 is unknown to the service, so the resolve answers 404.
            PlaybackApi.requestControl("playback/v1/resolve", new JSONObject().put("mode", "library").put("title_id", "tt0000099").put("season", 0).put("episode", 0), 20000L);
            fail();
        } catch (Exception e) {
            assertEquals(404, ((HttpStatusException2) e).statusCode);
        }
    }
}
