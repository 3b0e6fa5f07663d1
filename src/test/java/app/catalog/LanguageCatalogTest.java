package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import media.ContentKind;
import media.MediaItem;

/** J10 search and rail paging through the content service (S3), J12 the embed host rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageCatalogTest {
    @Before
    public void servers() throws Exception {
        server.StubServers.ensureRunning();
    }

    @Test
    public void searchFindsTitlesByNameAndKind() throws Exception {
        LanguageCatalog catalog = new LanguageCatalog(RuntimeEnvironment.getApplication());
        // Offset 0 and an empty cursor ask for the first page; "ORCHARD" matches in any letter
        // case.
        SearchResult result = catalog.search(ContentKind.MOVIE, "", "ORCHARD", 0, "");
        assertEquals(1, result.source.items.size());
        MediaItem item = result.source.items.get(0);
        assertEquals("The Last Orchard", item.title);
        // Genres are joined with a bullet (U+2022) between single spaces.
        assertEquals("Drama \u2022 Family", item.genres);
        assertFalse(result.source.hasMore);
        // With no further page, hasMore is false and the cursor is empty.
        assertEquals("", result.cursor);
        // The kind filters results: a TV search does not find the film.
        assertTrue(catalog.search(ContentKind.TV, "", "orchard", 0, "").source.items.isEmpty());
        // An empty query lists every TV title, three in all.
        assertEquals(3, catalog.search(ContentKind.TV, "", "", 0, "").source.items.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeOffsetIsRefused() throws Exception {
        // An offset below zero throws IllegalArgumentException.
        new LanguageCatalog(RuntimeEnvironment.getApplication()).search(ContentKind.MOVIE, "", "", -50, "");
    }

    @Test
    public void embedHostRewriteKeepsSubdomainAndRefusesBadHosts() {
        assertEquals("https://www.example.org/embed/tv/tt0000006/1/2",
                EmbedHostSettings.rewriteHost("https://www.vidsrc.ir/embed/tv/tt0000006/1/2", "Example.ORG"));
        // A URL on a host other than vidsrc is returned unchanged.
        assertEquals("https://other.example/x", EmbedHostSettings.resolveEmbedUrl("https://other.example/x"));
        // The stand-in's provider-settings names vidsrc.ir, so a vidsrc URL keeps its host.
        assertEquals("https://vidsrc.ir/embed/tv/tt0000006/1/1",
                EmbedHostSettings.resolveEmbedUrl("https://vidsrc.ir/embed/tv/tt0000006/1/1"));
        try {
            // A label that starts or ends with a hyphen is not a valid host name.
            EmbedHostSettings.normalizeHost("-bad-.example");
            throw new AssertionError("accepted a bad host");
        } catch (IllegalArgumentException expected) {
        }
    }
}
