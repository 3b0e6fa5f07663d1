/*
 * Moves D-pad focus up and down between event cards in the two-column layout, where the card above
 * or below is two indices away. If the target card's view exists, it is focused at once.
 * Otherwise, its event id is stored in pendingFocusId, the list scrolls to the target's row, and a
 * SportsActionTask with code 1 is posted to the list.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

import tv.fenreren.android.sports.SportsActivity;

// Two column event list arrow key navigation
public final class EventKeyListener implements View.OnKeyListener {
        public final EventListAdapter adapter;
        public final int position;

        public EventKeyListener(EventListAdapter eventListAdapter, int position) {
            super();
            this.adapter = eventListAdapter;
            this.position = position;
        }

        @Override // android.view.View$OnKeyListener
        public final boolean onKey(final View view, final int keyCode, final KeyEvent event) {
            EventListAdapter eventListAdapter = this.adapter;
            SportsActivity sportsActivity = eventListAdapter.activity;
            // Only key-down events (action 0) are handled, so one press does not move focus twice.
            if(event.getAction() == 0) {
                // 20 is DPAD_DOWN and 19 is DPAD_UP, each moving one two-card row. For example, a
                // down press on card 5 targets card 7.
                int offset = keyCode == 20 ? 2 : (keyCode == 19 ? -2 : 0);
                if(offset != 0) {
                    int targetIndex = this.position + offset;
                    // A target outside the list returns false, which leaves the key to the default
                    // focus search.
                    if(targetIndex >= 0 && targetIndex < eventListAdapter.events.size()) {
                        sportsActivity.pendingFocusId = ((JSONObject)eventListAdapter.events.get(targetIndex)).optString("id");
                        // The card views are looked up by a tag equal to the event's id string.
                        View targetView = sportsActivity.focusListView.findViewWithTag(sportsActivity.pendingFocusId);
                        if(targetView != null) {
                            sportsActivity.pendingFocusId = null;
                            targetView.requestFocus();
                        }
                        else {
                            // The row is the card index divided by two. For example, card 7 is in
                            // row 3.
                            sportsActivity.eventList.setSelection(targetIndex / 2);
                            sportsActivity.eventList.post(new SportsActionTask(sportsActivity, 1));
                        }
                        // The key is consumed whether focus moved now or is still pending.
                        return true;
                    }
                }
            }
            return false;
        }
    }
