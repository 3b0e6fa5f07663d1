package app.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.catalog.CatalogRepository;
import tv.fenreren.android.MainActivity;

/** J8: a content-policy snapshot change from the content service (S3) drops the cached episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshTaskTest {
    @Test
    public void providerRenameEvictsEpisodeCache() throws Exception {
        // RefreshTask fetches its config from the stub content service.
        server.StubServers.ensureRunning();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.catalogRepository = new CatalogRepository(activity);
        activity.catalogRepository.episodeCache.put("tt0000006", new ArrayList<>());
        MainActivity.setPlatformRevision(activity, "7");
        // The stored names differ from the served ones, so the fetched snapshot counts as a
        // change.
        MainActivity.setPlatformSnapshot(activity, "vidsrc,harbor:Old,Names");
        new RefreshTask(activity).run();
        // Results are posted to the main looper. Idling runs them before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vidsrc,harbor:VidSrc,Harbor", MainActivity.getPlatformSnapshot(activity));
        assertEquals(0, activity.catalogRepository.episodeCache.size());
    }

    @Test
    public void snapshotSkipsDisabledProviders() throws Exception {
        // Only providers with enabled:true are kept. "c" has no flag and is dropped along with
        // "b".
        JSONObject config = new JSONObject("{providers:[{id:a,name:A,enabled:true},{id:b,name:B,enabled:false},{id:c,name:C}]}");
        assertEquals("a:A", RefreshTask.snapshotOf(config));
        // A null config still gives the separator with both sides empty.
        assertEquals(":", RefreshTask.snapshotOf(null));
    }
}
