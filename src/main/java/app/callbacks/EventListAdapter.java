/*
 * Feeds the sports event list and packs events into rows of one card, or two cards in the wide
 * layout. When the event list is empty, there is one row while loading is set and no rows
 * otherwise; that row shows an empty-state message. In the wide layout each real card gets an
 * EventKeyListener, so up and down move by whole rows.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class EventListAdapter extends BaseAdapter {
    public final SportsActivity activity;
    /**
     * Read only when events is empty; it decides whether that single row is offered.
     */
    public boolean loading;
    /**
     * Holds JSONObject events and starts as the shared immutable empty list, so counts work before
     * the first load.
     */
    public List events;

    public EventListAdapter(final SportsActivity sportsActivity) {
        super();
        this.events = Collections.EMPTY_LIST;
        this.activity = sportsActivity;
    }

    @Override  // android.widget.Adapter
    public final boolean areAllItemsEnabled() {
        // This returns false because isEnabled reports the empty-state row as disabled.
        return false;
    }

    @Override  // android.widget.Adapter
    public final int getCount() {
        if(this.events.isEmpty()) {
            return this.loading ? 1 : 0;
        }
        int wide = this.activity.wideLayout ? 1 : 0;
        // Wide rows round up. For example, 5 events give (5 + 1) / 2 = 3 rows, while the narrow
        // layout gives 5 rows.
        return (this.events.size() + wide) / (wide == 0 ? 1 : 2);
    }

    @Override  // android.widget.Adapter
    public final Object getItem(final int position) {
        // The item for a row is its first event, at index row times 2 when wide.
        return this.events.isEmpty() ? null : this.events.get(position * (this.activity.wideLayout ? 2 : 1));
    }

    @Override  // android.widget.Adapter
    public final long getItemId(final int position) {
        return (long)position;
    }

    @Override  // android.widget.Adapter
    public final View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        SportsActivity sportsActivity = this.activity;
        if(convertView instanceof LinearLayout) {
            row = (LinearLayout)convertView;
        }
        else {
            row = new LinearLayout(sportsActivity);
        }
        // A recycled row is cleared before it is refilled, so cards from another position never
        // stay in it.
        row.removeAllViews();
        row.setOrientation(0);
        row.setFocusable(false);
        // The row itself is not focusable, and FOCUS_AFTER_DESCENDANTS (262144) lets its cards
        // take focus.
        row.setDescendantFocusability(262144);
        if(this.events.isEmpty()) {
            int mode = SportsActivity.DEFAULT_MODE;
            LinearLayout emptyState = sportsActivity.createColumn();
            ThemeUtils.setPaddingDp(20.0f, 45.0f, emptyState);
            // Search text picks "No matching teams". Without search, the sport "all" picks the
            // general message, and any other sport is named in the message.
            emptyState.addView(ThemeUtils.createBoldLabel(sportsActivity, sportsActivity.query.trim().isEmpty() ? (sportsActivity.selectedSport.equals("all") ? "A little quiet on this date" : "No " + sportsActivity.selectedSport + " events on this date") : "No matching teams", 24.0f));
            emptyState.addView(ThemeUtils.createTextView(sportsActivity, "Try another date, sport, event filter or team search.", 16.0f, ThemeUtils.colorTextSecondary));
            row.addView(emptyState, new LinearLayout.LayoutParams(-1, -2));
            return row;
        }
        // wide layouts show two event cards per row
        int columns = sportsActivity.wideLayout ? 2 : 1;
        for(int column = 0; column < columns; ++column) {
            // For example, row 2 in the wide layout holds events 4 and 5.
            int index = position * columns + column;
            View cell;
            if(index < this.events.size()) {
                cell = SportsActivity.buildEventCard(sportsActivity, ((JSONObject)this.events.get(index)));
            }
            else {
                // When the count is odd, a blank filler 1 px high takes the empty half, so the
                // last card stays half width.
                cell = new View(sportsActivity);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, index < this.events.size() ? -2 : 1, 1.0f);
            float margin = 4;
            layoutParams.setMargins(ThemeUtils.dpToPx(sportsActivity, margin), ThemeUtils.dpToPx(sportsActivity, margin), ThemeUtils.dpToPx(sportsActivity, margin), ThemeUtils.dpToPx(sportsActivity, 12));
            if(sportsActivity.wideLayout && index < this.events.size()) {
                cell.setOnKeyListener(new EventKeyListener(this, index));
            }
            row.addView(cell, layoutParams);
        }
        return row;
    }

    @Override  // android.widget.Adapter
    public final boolean isEnabled(final int position) {
        // The empty-state row is not enabled, so it cannot be selected.
        return !this.events.isEmpty();
    }
}
