package tv.fenreren.android.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.callbacks.LogoImageView;
import server.StubServers;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.LiveTvActivity;

/**
 * J64-J67: the Sports screen against the S2 stand-in (server.SportsService), over a schedule this
 * test writes: today 5 events in 3 sports (2 live, 1 upcoming, 2 final), yesterday 1, tomorrow none.
 * The default zone is set so that it is about noon locally, keeping "today" clear of midnight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SportsActivityTest {
    static final Path SCHEDULE = Paths.get("target/stub-data/sports.example/schedule.txt");
    TimeZone savedZone;

    @Before
    public void setUp() throws Exception {
        StubServers.ensureRunning();
        savedZone = TimeZone.getDefault();
        // The zone is chosen so local time is about noon. For example, at 07:00 UTC the offset is
        // 5 and the zone is Etc/GMT-5, because Etc/GMT signs are inverted, so that zone is UTC+5.
        // At 20:00 UTC the offset is -8 and the zone is Etc/GMT+8. Offsets stay within -11..12,
        // and all of those zones exist.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(offset == 0 ? "UTC" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        writeSchedule();
    }

    @After
    public void tearDown() {
        // The default zone is process-wide, so it is restored for later tests.
        TimeZone.setDefault(savedZone);
    }

    static void writeSchedule(String... extra) throws Exception {
        // Starts are epoch seconds relative to now. This keeps each event's status and day the
        // same whenever the test runs.
        long now = System.currentTimeMillis() / 1000L;
        List<String> lines = new ArrayList<>(Arrays.asList(
                "sport|soccer|Soccer|score|1e88e5",
                "sport|nba|Basketball|score|e65100",
                "sport|ufc|UFC|fight|b71c1c",
                "sport|cricket|Cricket|cricket|2e7d32",
                "team|ars|Arsenal|ARS|ef0107", "team|che|Chelsea|CHE|034694",
                "team|liv|Liverpool|LIV|c8102e", "team|mci|Manchester City|MCI|6cabdd",
                "team|lal|Los Angeles Lakers|LAL|552583", "team|bos|Boston Celtics|BOS|007a33",
                "team|gsw|Golden State Warriors|GSW|1d428a", "team|mia|Miami Heat|MIA|98002e",
                "team|jon|Jon Jones|JON|222222", "team|ste|Stipe Miocic|STE|444444",
                "channel|sky1|Sky Sports 1|UK Sports|GB|0a3d91",
                "channel|tnt2|TNT Sports 2|UK Sports|GB|111111",
                "channel|espn|ESPN|US Sports|US|cc0000",
                "event|e1|soccer|" + (now - 1800) + "|105|ars|che|2|1|sky1,tnt2",
                "event|e2|soccer|" + (now + 10800) + "|105|liv|mci|0|0|sky1",
                "event|e3|nba|" + (now - 14400) + "|150|lal|bos|110|104|espn",
                "event|e4|nba|" + (now - 3600) + "|150|gsw|mia|55|61|",
                "event|e5|ufc|" + (now - 10800) + "|60|jon|ste|1|0|espn",
                "event|e6|soccer|" + (now - 86400) + "|105|che|liv|0|3|sky1"));
        // Extra lines come after the base schedule, so tests can add sports and events without
        // repeating it.
        lines.addAll(Arrays.asList(extra));
        Files.createDirectories(SCHEDULE.getParent());
        Files.write(SCHEDULE, lines);
    }

    /**
     * The fetch result is posted to the main looper, so each round idles the looper before
     * checking. Polls up to 15 s (300 × 50 ms) and fails showing the actual status.
     */
    static void awaitStatus(SportsActivity activity, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (activity.statusText.getText().toString().startsWith(prefix)) return;
            Thread.sleep(50);
        }
        fail("status not \"" + prefix + "\" but \"" + activity.statusText.getText() + "\"");
    }

    static List<String> ids(SportsActivity activity) {
        List<String> ids = new ArrayList<>();
        // Sorted, so list assertions ignore display order. chipTags below is not sorted, because
        // chip order is what it checks.
        for (Object e : activity.eventAdapter.events) ids.add(((JSONObject) e).optString("id"));
        java.util.Collections.sort(ids);
        return ids;
    }

    static List<Object> chipTags(SportsActivity activity) {
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < activity.sportRow.getChildCount(); i++) tags.add(activity.sportRow.getChildAt(i).getTag());
        return tags;
    }

    /** The event card with that id, as the list's adapter builds it. */
    static View card(SportsActivity activity, String id) {
        for (int row = 0; row < activity.eventAdapter.getCount(); row++) {
            // A null convertView makes the adapter build a fresh row. The card is looked up by its
            // id tag inside that row.
            View card = activity.eventAdapter.getView(row, null, activity.eventList).findViewWithTag(id);
            if (card != null) return card;
        }
        throw new AssertionError("no card " + id);
    }

    static String texts(View view) {
        // Each text is followed by "|", so "Pool|" matches only a text ending in "Pool".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }


    static void tab(SportsActivity activity, String key) {
        activity.statusRow.findViewWithTag("event-status:" + key).performClick();
    }

    /**
     * Moves the looper clock 15 s to fire the scheduled refresh, then waits for its result.
     */
    static void refreshAfter15s(SportsActivity activity, String prefix) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitStatus(activity, prefix);
    }

    static void awaitImage(android.widget.ImageView image) throws InterruptedException {
        // Waits up to 10 s (200 × 50 ms) for the image to load.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(image.getDrawable());
    }

    /**
     * Depth-first; the view itself counts, and the first match wins.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static DatePickerDialog pickDay(SportsActivity activity, Calendar day) {
        // Clicking the date label opens the picker; the positive button applies the chosen day.
        activity.dateLabel.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return picker;
    }

    /** J64: the day's events by sport chip, status tab and team search; the quiet 15 s refresh, and once without the server's data. */
    @Test
    public void chipsTabsSearchAndQuietRefresh() throws Exception {
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class).setup().get();
        awaitStatus(activity, "5 events  ·  2 live");
        assertTrue(activity.dateLabel.getText().toString().startsWith("Today · "));
        // A chip for each sport with events that day: cricket has none.
        assertEquals(Arrays.asList("sport:all", "sport:soccer", "sport:nba", "sport:ufc"), chipTags(activity));
        activity.sportRow.findViewWithTag("sport:soccer").performClick();
        assertEquals(Arrays.asList("e1", "e2"), ids(activity));
        // A team search (case and accents aside, every word) covers all sports again.
        activity.searchField.setText("CHÉLSEA");
        // Typing a search resets the chip to all sports.
        assertEquals("all", activity.selectedSport);
        assertEquals(Arrays.asList("e1"), ids(activity));
        activity.searchField.setText("Chelsea Lakers");
        // No single event has both teams, so row 0 is the empty-state message.
        assertTrue(texts(activity.eventAdapter.getView(0, null, activity.eventList)).contains("No matching teams"));
        activity.searchField.setText("");
        // Quiet refresh: a match added to the schedule shows 15 s later without a "Loading" step.
        writeSchedule("event|e7|soccer|" + (System.currentTimeMillis() / 1000L + 7200) + "|105|mci|ars|0|0|tnt2");
        refreshAfter15s(activity, "6 events");
        assertTrue(ids(activity).contains("e7"));
        // The schedule is gone: the next quiet refresh keeps the saved results and says so.
        Files.delete(SCHEDULE);
        refreshAfter15s(activity, "Showing saved results · Refresh unavailable");
        // The six results from before the failed refresh are kept.
        assertEquals(6, ids(activity).size());
    }

    /** Status tabs: Live, Upcoming and Finished (status "final"), one at a time, over the sport chip. */
    @Test
    public void statusTabsFilterByStatus() throws Exception {
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class).setup().get();
        awaitStatus(activity, "5 events");
        tab(activity, "live");
        assertEquals(Arrays.asList("e1", "e4"), ids(activity));
        assertTrue(activity.statusRow.findViewWithTag("event-status:live").isSelected());
        tab(activity, "finished");
        assertEquals(Arrays.asList("e3", "e5"), ids(activity));
        activity.sportRow.findViewWithTag("sport:nba").performClick();
        // The sport chip and the status tab filter together.
        assertEquals(Arrays.asList("e3"), ids(activity));
        tab(activity, "upcoming");
        assertTrue(texts(activity.eventAdapter.getView(0, null, activity.eventList)).contains("No nba events on this date"));
        tab(activity, "all");
        // Going back to all tabs keeps the nba chip: e3 (final) and e4 (live).
        assertEquals(Arrays.asList("e3", "e4"), ids(activity));
    }

    /** J65: each day fetched for itself: tomorrow is empty, yesterday has its match, the picker brings today back; no day past 30 days. */
    @Test
    public void daysAndDatePicker() throws Exception {
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class).setup().get();
        awaitStatus(activity, "5 events");
        ViewGroup dateRow = (ViewGroup) activity.dateLabel.getParent();
        // Child 2 of the date row steps a day forward and child 0 a day back.
        dateRow.getChildAt(2).performClick();
        awaitStatus(activity, "0 events");
        assertFalse(activity.dateLabel.getText().toString().startsWith("Today"));
        assertTrue(texts(activity.eventAdapter.getView(0, null, activity.eventList)).contains("A little quiet on this date"));
        dateRow.getChildAt(0).performClick();
        // Two steps back from tomorrow reach yesterday.
        dateRow.getChildAt(0).performClick();
        awaitStatus(activity, "1 events");
        assertEquals(Arrays.asList("e6"), ids(activity));
        pickDay(activity, Calendar.getInstance());
        awaitStatus(activity, "5 events");
        assertTrue(activity.dateLabel.getText().toString().startsWith("Today · "));
        // 30 days back is the picker's first day; one more step back is refused.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -30);
        pickDay(activity, first);
        awaitStatus(activity, "0 events");
        String label = activity.dateLabel.getText().toString();
        dateRow.getChildAt(0).performClick();
        assertEquals(label, activity.dateLabel.getText().toString());
        // The refused step leaves both the label and the selected day on the first allowed day.
        assertEquals(first.get(Calendar.DAY_OF_YEAR), activity.selectedDay.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * J67: a star makes a sport a favourite: its chip comes first, the set is stored and kept on the
     * next visit, also on a day without its events; sport and team logos arrive from the stand-in.
     * Harmless mistakes: a sport whose id the screen refuses ("9ball") gets no chip, its event still
     * shows; teams the schedule doesn't know have no logo and show their short name.
     */
    @Test
    public void favouriteSportsAndLogos() throws Exception {
        android.content.SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("fenreren_settings", 0);
        // Stored favourites persist across tests, so the set is cleared to start from none.
        settings.edit().remove("favorite_sports").commit();
        writeSchedule("sport|9ball|Pool|score|333333", "event|e8|9ball|" + (System.currentTimeMillis() / 1000L - 600) + "|60|xx|yy|1|0|");
        ActivityController<SportsActivity> visit = Robolectric.buildActivity(SportsActivity.class).setup();
        SportsActivity activity = visit.get();
        // The 9ball event makes six.
        awaitStatus(activity, "6 events");
        // There is no 9ball chip, but its card still shows below.
        assertEquals(Arrays.asList("sport:all", "sport:soccer", "sport:nba", "sport:ufc"), chipTags(activity));
        assertTrue(texts(card(activity, "e8")).contains("Pool|") && texts(card(activity, "e8")).contains("XX|"));
        activity.sportRow.findViewWithTag("favorite:ufc").performClick();
        assertEquals(Arrays.asList("sport:all", "sport:ufc", "sport:soccer", "sport:nba"), chipTags(activity));
        assertEquals("★", ((TextView) activity.sportRow.findViewWithTag("favorite:ufc")).getText().toString());
        // A second press takes a favourite back out.
        activity.sportRow.findViewWithTag("favorite:soccer").performClick();
        // Pressed twice, soccer ends up out of the set, leaving only ufc stored.
        activity.sportRow.findViewWithTag("favorite:soccer").performClick();
        assertEquals(java.util.Collections.singleton("ufc"), settings.getStringSet("favorite_sports", null));
        // The chip's logo replaces its text fallback; the team logos on a card arrive too.
        LogoImageView logo = find(activity.sportRow.findViewWithTag("sport:ufc"), LogoImageView.class);
        awaitImage(logo);
        assertEquals(View.GONE, logo.placeholder.getVisibility());
        awaitImage(find(activity.eventList.findViewWithTag("e1"), android.widget.ImageView.class));
        // The first visit is ended, so the next one has to read the stored favourites.
        visit.pause().stop().destroy();
        // The next visit keeps the favourite first; on a day without UFC events it keeps its chip.
        SportsActivity again = Robolectric.buildActivity(SportsActivity.class).setup().get();
        awaitStatus(again, "6 events");
        assertEquals(Arrays.asList("sport:all", "sport:ufc", "sport:soccer", "sport:nba"), chipTags(again));
        ((ViewGroup) again.dateLabel.getParent()).getChildAt(2).performClick();
        awaitStatus(again, "0 events");
        // Tomorrow has no events; only the favourite keeps its chip.
        assertEquals(Arrays.asList("sport:all", "sport:ufc"), chipTags(again));
    }


    /** J66: a live event with channels opens the picker; a channel starts Live TV with the sports extras. */
    @Test
    public void liveEventChannelPickerStartsLiveTv() throws Exception {
        SportsActivity activity = Robolectric.buildActivity(SportsActivity.class).setup().get();
        awaitStatus(activity, "5 events");
        View card = card(activity, "e1");
        // e1 lists sky1 and tnt2.
        assertTrue(texts(card).contains("2 channels available"));
        card.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> rows = new ArrayList<>();
        // Picker rows are found by content description.
        picker.getWindow().getDecorView().findViewsWithText(rows, "Watch TNT Sports 2, GB", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        assertFalse(picker.isShowing());
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveTvActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Arsenal vs Chelsea", started.getStringExtra("sports_event_title"));
        assertEquals("Soccer", started.getStringExtra("sports_event_sport"));
        assertEquals("tnt2", started.getStringExtra("sports_channel_key"));
        assertEquals("TNT Sports 2", started.getStringExtra("sports_channel_name"));
        assertEquals("UK Sports", started.getStringExtra("sports_channel_group"));
        assertTrue(started.getBooleanExtra("sports_channel_reference", false));
        // A live event with no channel yet only explains, and starts nothing.
        card(activity, "e4").performClick();
        ShadowAlertDialog info = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Channel coverage not confirmed. Check back shortly.", info.getMessage().toString());
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
    }


    /** The launcher's top bar reaches the Sports screen. */
    @Test
    public void mainTopBarOpensSports() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "Sports", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains "Sports", ignoring case, so only
        // exact matches are kept.
        found.removeIf(v -> !((TextView) v).getText().toString().equals("Sports"));
        assertEquals(1, found.size());
        found.get(0).performClick();
        assertEquals(SportsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
