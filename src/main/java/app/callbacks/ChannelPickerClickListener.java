/*
 * Handles a tap on a sports event. When the event is watchable, live and has at least one channel,
 * it builds a dialog that lists each channel as a focusable row. A click on a row goes to
 * DialogActionClickListener action 0. When the dialog is shown, DialogShowListener kind 0 styles
 * its window and focuses the first row. In every other case it shows a plain info dialog with the
 * event title and the stored message.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

// Shows the channel picker for a watchable live event, otherwise an info dialog
public final class ChannelPickerClickListener implements View.OnClickListener {
    public final SportsActivity activity;
    public final boolean canWatch;
    public final boolean isLive;
    public final int channelCount;
    public final JSONObject event;
    public final String message;

    /**
     * The two flags and the channel count are fixed at construction, so a change to them needs a
     * new listener.
     */
    public ChannelPickerClickListener(SportsActivity sportsActivity, boolean canWatch, boolean isLive, int channelCount, JSONObject event, String message) {
        super();
        this.activity = sportsActivity;
        this.canWatch = canWatch;
        this.isLive = isLive;
        this.channelCount = channelCount;
        this.event = event;
        this.message = message;
    }

    @Override // android.view.View$OnClickListener
    public final void onClick(View view) {
        int i = SportsActivity.DEFAULT_MODE;
        SportsActivity sportsActivity = this.activity;
        boolean canWatch = this.canWatch;
        int channelCount = this.channelCount;
        JSONObject event = this.event;
        // All three conditions must hold. For example, a live, watchable event with channelCount 0
        // falls through to the info dialog below.
        if (canWatch && this.isLive && channelCount > 0) {
            LinearLayout content = sportsActivity.createColumn();
            ThemeUtils.setPaddingDp(20.0f, 16.0f, content);
            content.addView(ThemeUtils.createBoldLabel(sportsActivity, "Choose your channel", 24.0f));
            content.addView(ThemeUtils.createTextView(sportsActivity, event.optString("title"), 14.0f, ThemeUtils.colorTextSecondary));
            ScrollView scrollView = new ScrollView(sportsActivity);
            LinearLayout channelList = sportsActivity.createColumn();
            scrollView.addView(channelList);
            // The scroll height is 90 dp per channel, at least 90 dp, and capped at 260 dp in the
            // wide layout or 330 dp otherwise. For example, 2 channels give 180 dp, and 5 channels
            // give 450 dp, capped to 330 dp (or 260 dp when wide).
            content.addView(scrollView, new LinearLayout.LayoutParams(-1, ThemeUtils.dpToPx(sportsActivity, Math.min(sportsActivity.wideLayout ? 260 : 330, Math.max(90, event.optJSONArray("channels").length() * 90)))));
            // The dialog is created before the rows so that each row's click listener can be given
            // it and dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(sportsActivity).setView(content).setNegativeButton("Cancel", null).create();
            JSONArray channels = event.optJSONArray("channels");
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.optJSONObject(index);
                // Entries that are not JSON objects are skipped, so there can be fewer rows than
                // the array length used for the height above.
                if (channel != null) {
                    LinearLayout channelRow = new LinearLayout(sportsActivity);
                    // 16 is Gravity.CENTER_VERTICAL, which lines up the logo, the text column and
                    // the arrow on one axis.
                    channelRow.setGravity(16);
                    // The row is both focusable and clickable, so a D-pad can reach it and select
                    // it.
                    channelRow.setFocusable(true);
                    channelRow.setClickable(true);
                    ThemeUtils.setPaddingDp(14.0f, 12.0f, channelRow);
                    channelRow.setBackground(ThemeUtils.createRoundedDrawable(-14997448, 12.0f, sportsActivity));
                    ImageView imageView = new ImageView(sportsActivity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    channelRow.addView(imageView, new LinearLayout.LayoutParams(ThemeUtils.dpToPx(sportsActivity, 56), ThemeUtils.dpToPx(sportsActivity, 46)));
                    sportsActivity.logoLoader.load(imageView, channel.optString("logo"));
                    imageView.setBackgroundColor(0);
                    LinearLayout details = sportsActivity.createColumn();
                    ThemeUtils.setPaddingDp(12.0f, 0.0f, details);
                    details.addView(ThemeUtils.createBoldLabel(sportsActivity, channel.optString("name"), 16.0f));
                    // The country code becomes a country name through a Locale with an empty
                    // language, shown in the device's default display locale.
                    details.addView(ThemeUtils.createTextView(sportsActivity, new Locale("", channel.optString("country")).getDisplayCountry(), 12.0f, ThemeUtils.colorTextSecondary));
                    // A width of 0 with weight 1 makes the details column take all the space
                    // between the logo and the arrow.
                    channelRow.addView(details, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    channelRow.addView(ThemeUtils.createTextView(sportsActivity, "▶", 18.0f, ThemeUtils.colorAccent));
                    // The accessibility label uses the raw country code, not the display name
                    // shown above.
                    channelRow.setContentDescription("Watch " + channel.optString("name") + ", " + channel.optString("country"));
                    channelRow.setOnFocusChangeListener(new FocusStateListener(sportsActivity, 2));
                    channelRow.setOnClickListener(new DialogActionClickListener(sportsActivity, dialog, event, channel, 0));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.setMargins(0, ThemeUtils.dpToPx(sportsActivity, 8), 0, 0);
                    channelList.addView(channelRow, layoutParams);
                }
            }
            // This setup runs once the dialog is on screen: the window background is rounded and
            // focus moves to the first channel row, if there is one.
            dialog.setOnShowListener(new DialogShowListener(sportsActivity, dialog, channelList, 0));
            dialog.show();
            // Returning here keeps the info dialog below from also opening.
            return;
        }
        // "Check back shortly." is added only when the event is watchable but has zero channels.
        // For example, a watchable event that is not live shows the message alone.
        new AlertDialog.Builder(sportsActivity).setTitle(event.optString("title")).setMessage(this.message + (canWatch && channelCount == 0 ? ". Check back shortly." : "")).setPositiveButton("Close", null).show();
    }
}
