package tv.fenreren.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J14: a poster from the image host (S7) is decoded and kept in cacheDir/posters; a missing one gives null. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PosterLoaderTest {
    @Test
    public void fetchesDecodesAndCachesOnDisk() throws Exception {
        server.StubServers.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        PosterLoader loader = new PosterLoader(app);
        Bitmap poster = loader.fetchPoster("https://metadata.example/posters/tt0000001.png");
        assertNotNull(poster);
        assertEquals(120, poster.getWidth());
        String[] cached = new File(app.getCacheDir(), "posters").list();
        assertEquals(1, cached.length);
        assertEquals(68, cached[0].length()); // sha-256 hex + ".jpg"
        assertNull(loader.fetchPoster("https://metadata.example/posters/tt9999999.png"));
        loader.close();
    }

    /** The home rails' cards (bound before they are attached) get their posters once shown. */
    @Test
    @Config(application = tv.fenreren.android.FenreRenApplication.class)
    public void homeRailPostersArrive() throws Exception {
        server.StubServers.ensureRunning();
        android.app.Activity home = org.robolectric.Robolectric.buildActivity(tv.fenreren.android.MainActivity.class).setup().get();
        java.util.ArrayList<android.view.View> cards = new java.util.ArrayList<>();
        for (int i = 0; i < 100 && cards.isEmpty(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            home.getWindow().getDecorView().findViewsWithText(cards, "Copper Skies", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        android.widget.ImageView poster = ((MovieCardView) cards.get(0)).posterView;
        for (int i = 0; i < 100 && poster.getDrawable() == null; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertNotNull(poster.getDrawable());
    }
}
