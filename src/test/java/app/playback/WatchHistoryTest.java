package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import media.ContentKind;
import media.MediaItem;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.ui.WatchHistoryView;

/** J32 resume positions and their thresholds, J34 the continue-watching row and its remove button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchHistoryTest {
    @Test
    public void resumeRowShowsProgressAndRemovesTitle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        WatchHistory history = new WatchHistory(activity);
        // An empty task is submitted and waited on before any state is read, as a barrier on the
        // shared executor.
        WatchHistory.executor.submit(() -> { }).get();
        MediaItem show = new MediaItem("tt0000006", ContentKind.TV, "Harbour Lights", 2018);
        MediaItem clip = new MediaItem("tt0000002", ContentKind.MOVIE, "Copper Skies", 2021);
        MediaItem film = new MediaItem("tt0000005", ContentKind.MOVIE, "The Last Orchard", 2022);
        history.saveProgress(show, 1, 2, 125_000L, 45 * 60_000L, false);
        // 20 000 ms is under one minute, so nothing is stored for the clip.
        history.saveProgress(clip, 0, 0, 20_000L, 30_000L, false);            // under one minute: not kept
        // 96 min minus 5 s falls inside the last 10 s, so this is stored as completed.
        history.saveProgress(film, 0, 0, 96 * 60_000L - 5_000L, 96 * 60_000L, false); // last 10 s: complete
        assertEquals(125_000L, history.find(show, 1, 2).position);
        assertNull(history.find(clip, 0, 0));
        assertTrue(history.find(film, 0, 0).completed);
        // The clip was dropped and the film is completed, so the movie row has nothing to resume.
        assertTrue(history.recentByKind(ContentKind.MOVIE).isEmpty());

        WatchHistoryView row = new WatchHistoryView(activity, ContentKind.TV, false, null, null);
        assertNotNull(row.findViewWithTag("remove-history:TV:tt0000006"));
        TextView card = (TextView) ((android.view.ViewGroup) row.findViewWithTag("remove-history:TV:tt0000006").getParent()).getChildAt(0);
        // 125 000 ms is shown as 2:05 (minutes:seconds).
        assertEquals("Harbour Lights\nContinue from 2:05", card.getText().toString());
        row.findViewWithTag("remove-history:TV:tt0000006").performClick();
        assertNull(history.findByItem(show));
        // Removing the only title hides the whole row.
        assertEquals(View.GONE, row.getVisibility());
        // Preferences are written on the executor, so wait again before reading them.
        WatchHistory.executor.submit(() -> { }).get();
        assertTrue(history.prefs.contains("MOVIE:tt0000005:0:0"));
        // Only the removed show's key is gone. The completed film stays stored.
        assertTrue(!history.prefs.contains("TV:tt0000006:1:2"));
    }
}
