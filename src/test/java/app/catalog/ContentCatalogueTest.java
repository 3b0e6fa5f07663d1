package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.List;
import media.Episode;
import media.MediaItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import tv.fenreren.android.MainActivity;

/** J10/J11/J14: search, providers, a poster, title details and episodes through CatalogRepository against the S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentCatalogueTest {
    @Test
    public void searchFindsTitlesThenDetailsAndEpisodesLoad() throws Exception {
        server.StubServers.ensureRunning();
        CatalogRepository repository = new CatalogRepository(Robolectric.buildActivity(MainActivity.class).get());
        // The query is trimmed and matched in any letter case; films are listed before series.
        List<MediaItem> found = repository.searchTitles("  LIGHT ");             // films, then series
        assertEquals("[The Lighthouse Keeper's Daughter (2019), Harbour Lights (2018)]", found.toString());
        // The revision comes from the config the repository loaded through the content service.
        assertEquals("7", PlaybackApi.configRevision());
        assertEquals("[vidsrc]", PlaybackApi.availableProviders(repository.searchTitles("rain").get(0)).toString()); // lantern is disabled
        assertEquals(120, new tv.fenreren.android.ui.PosterLoader(RuntimeEnvironment.getApplication()).fetchPoster(found.get(0).poster).getWidth()); // J14
        MediaItem show = repository.enrichTitle(found.get(1));
        assertTrue(show.genre.startsWith("Crime") && show.description.startsWith("A port-town detective"));
        assertTrue(show.details().contains("Karim Vasquez"));
        // The items callback is not needed here; the returned list is checked.
        List<Episode> episodes = repository.loadEpisodes(show, items -> { });
        assertEquals(6, episodes.size());
        assertEquals("High Water", episodes.get(5).title);
        // The sixth episode is season 2, episode 3, and its URL carries the title id with both
        // numbers.
        assertTrue(episodes.get(5).url.contains("title_id=tt0000006") && episodes.get(5).url.contains("season=2&episode=3"));
    }
}
