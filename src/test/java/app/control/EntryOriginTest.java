package app.control;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J104: an entry's origin comes from a listed extra, else from the intent's action and categories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntryOriginTest {
    @Test
    public void recordsOriginForLaterEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .putExtra("tv.fenreren.android.ENTRY_ORIGIN", "made_up");
        // "made_up" is not a listed origin, so the origin falls back to the MAIN action with the
        // leanback launcher category.
        EntryOrigin.recordEntry(activity, tv, "create", false);
        assertEquals("tv_launcher_intent", EntryOrigin.originJson(activity).getString("origin_source"));
        // A listed extra wins over the action and categories, even on an intent that was already
        // recorded once.
        tv.putExtra("tv.fenreren.android.ENTRY_ORIGIN", "service_notification");
        EntryOrigin.recordEntry(activity, tv, "new_intent", false);
        assertEquals("service_notification", EntryOrigin.originJson(activity).getString("origin_source"));
        // With the recreated flag set, the result is activity_recreated whatever extra the intent
        // carries.
        assertEquals("activity_recreated", EntryOrigin.originOf(tv, true));
        // A context with nothing recorded gives an empty object, not an error.
        assertEquals(0, EntryOrigin.originJson(new Application()).length());
    }
}
