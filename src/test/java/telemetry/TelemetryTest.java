package telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import app.control.AnalyticsEvent;
import app.control.AnalyticsQueue;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import android.os.Looper;

/** J102 watch-time events and J103 D-pad navigation events, read from the analytics queue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelemetryTest {
    @Before
    public void clear() {
        // Cleared under the queue's lock, so no event added at the same moment survives the clear.
        synchronized (AnalyticsQueue.lock) {
            AnalyticsQueue.appContext = null;                           // no delivery: read the queue
            AnalyticsQueue.queue.clear();
        }
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (AnalyticsEvent e : AnalyticsQueue.queue) names.add(e.name);
        return names;
    }

    @Test
    public void playbackReportsRequestPlayAndStopWithWatchTime() {
        PlaybackTracker tracker = new PlaybackTracker("movie");
        tracker.setRequestInfo("Film", "id-1");
        tracker.startRequest("user", "user_request");
        tracker.onResume();
        // The looper clock moves 4 s, which becomes the 4000 ms playback_ms below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));            // 4 s watched
        tracker.onCompleted();
        tracker.logPlayback("https://mirror.example", "hls");
        // The order is the order the tracker calls produced the events.
        assertEquals(List.of("video_request", "video_play", "video_complete", "video_stop", "player_restarted"), names());
        assertEquals(4000L, AnalyticsQueue.queue.stream().filter(e -> e.name.equals("video_stop")).findFirst().get().params.getLong("playback_ms"));
        // Index 4 is player_restarted; this mirror host is reported as "other".
        assertEquals("other", ((List<AnalyticsEvent>) new ArrayList<>(AnalyticsQueue.queue)).get(4).params.getString("provider"));
    }

    @Test
    public void okPressWithoutClickReportsNoResultThenRecovery() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        Activity activity = screen.get();
        LinearLayout root = new LinearLayout(activity);
        Button button = new Button(activity);
        root.addView(button);
        activity.setContentView(root);
        // Window focus has to be set before the button can take focus and receive key events.
        screen.start().resume().visible().windowFocusChanged(true);
        int[] clicks = {0};
        NavigationTracker.setActivationListener(button, v -> clicks[0]++);
        button.requestFocus();
        shadowOf(activity).setCurrentFocus(button);                     // Robolectric keeps its own
        NavigationTracker tracker = new NavigationTracker();
        // First OK press; no click follows, so it is reported as activation_no_result after 2 s.
        tracker.onKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));            // no click arrived
        // Second press is followed by a real click, which reports navigation_recovered.
        tracker.onKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        button.performClick();                                          // this one is delivered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("activation_no_result", "navigation_recovered"), names());
        // Only performClick reaches the listener; key events do not.
        assertEquals(1, clicks[0]);
    }
}
