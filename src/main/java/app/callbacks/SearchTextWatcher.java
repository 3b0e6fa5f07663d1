/*
 * Drives two searches, chosen by the constructor. Mode 0 acts in onTextChanged for the sports team
 * search: it stores the query, shows or hides the clear view, resets the sport filter to "all"
 * when needed and refilters at once. Mode 1 acts in afterTextChanged for the main screen search,
 * with a 350 ms debounce. Each mode 1 edit increases the shared search generation and cancels the
 * pending task kept in target, so only the last edit within the delay gets posted.
 */
package app.callbacks;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.diagnostics.RecordingsTask;

import java.util.Collections;
import java.util.List;

import media.ContentKind;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.sports.SportsActivity;

import app.control.ProxyState;
import app.control.Screen;

public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final Activity context;
    /**
     * Holds the clear view (a TextView) in mode 0 and the pending Runnable in mode 1.
     */
    public Object target;

    public SearchTextWatcher(SportsActivity sportsActivity, TextView textView) {
        super();
        mode = 0;
        this.context = sportsActivity;
        this.target = textView;
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        switch (mode) {
            case 0:
                return;
            default:
                MainActivity mainActivity = (MainActivity) context;
                if(MainActivity.isSuppressSearchEvents(mainActivity)) {
                    return;
                }
                if(target != null) {
                    // Removing the earlier task is what turns quick typing into a single search.
                    MainActivity.getMainHandler(mainActivity).removeCallbacks(((Runnable) target));
                }
                String query = editable.toString().trim();
                ContentKind contentKind = MainActivity.queryVisibleContentKind(mainActivity);
                // A null content kind means a global search. Otherwise the search is scoped to the
                // visible kind and handed to a ProxyState task.
                if(contentKind == null) {
                    MainActivity.setActiveSearchQuery(mainActivity, query);
                    long generation = MainActivity.getSearchGeneration(mainActivity).incrementAndGet();
                    // An empty query returns to the remembered page, but only if the search page
                    // is showing.
                    if(query.isEmpty()) {
                        if(MainActivity.getCurrentPage(mainActivity) == Screen.SEARCH) {
                            MainActivity.forwardNavigate(mainActivity, MainActivity.getSearchReturnPage(mainActivity));
                        }
                    }
                    else {
                        // The return page is recorded only from a navigation page, so a later
                        // keystroke on the search page does not overwrite it.
                        if(MainActivity.isNavigationPageCheck(MainActivity.getCurrentPage(mainActivity))) {
                            MainActivity.setSearchReturnPage(mainActivity, MainActivity.getCurrentPage(mainActivity));
                        }
                        MainActivity.enterSearchPage(mainActivity);
                        List list = Collections.EMPTY_LIST;
                        // The search page shows empty results right away, until the delayed task
                        // runs.
                        MainActivity.renderEmptySearch(mainActivity);
                        // debounce the search by 350 ms
                        target = new RecordingsTask(this, query, generation, 6);
                        MainActivity.getMainHandler(mainActivity).postDelayed(((Runnable) target), 350L);
                        return;
                    }
                }
                else {
                    // This branch passes the untrimmed text, unlike the trimmed query used for
                    // global search.
                    String text = editable.toString();
                    long generation = MainActivity.getSearchGeneration(mainActivity).incrementAndGet();
                    target = new ProxyState(this, generation, contentKind, text, 1);
                    MainActivity.getMainHandler(mainActivity).postDelayed(((Runnable) target), 350L);
                }
                return;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
        switch (mode) {
            case 0:
            default:
        }
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        switch (mode) {
            case 0:
                SportsActivity sportsActivity = ((SportsActivity)context);
                sportsActivity.query = text.toString();
                ((TextView)target).setVisibility(sportsActivity.query.isEmpty() ? 8 : 0);
                // A non-blank search widens the sport filter to "all", and the chips are redrawn
                // only when the filter actually changes.
                if(!sportsActivity.query.trim().isEmpty() && !sportsActivity.selectedSport.equals("all")) {
                    sportsActivity.selectedSport = "all";
                    sportsActivity.refreshSportChips();
                }
                sportsActivity.lastFilterKey = "";
                // Before the event list exists, only the query state is stored.
                if(sportsActivity.eventList != null) {
                    // Jumping to the top keeps the first matches in view after the list is
                    // filtered.
                    sportsActivity.eventList.setSelection(0);
                    sportsActivity.applyFilters();
                }
                return;
            default:
        }
    }

    /**
     * In mode 1, target starts as null, so the first edit has no pending task to cancel.
     */
    public SearchTextWatcher(MainActivity mainActivity) {
        super();
        mode = 1;
        this.context = mainActivity;
    }
}
