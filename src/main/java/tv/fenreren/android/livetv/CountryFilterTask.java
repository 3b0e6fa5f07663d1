/*
 * Filters a country list by a search string and shows the result in the browser's grid, using one
 * Runnable with two roles chosen by kind. The constructor that takes the query second sets kind 0.
 * Kind 0 scans the names for a case-insensitive substring match, then posts a kind 1 copy carrying
 * the matches through runOnUiThread. Kind 1 swaps the matches into the browser's shared lists,
 * rebuilds the grid adapter and moves the selection. It does this only while the activity is alive
 * and the stamp still equals the browser's searchGeneration, so results from an older search are
 * dropped.
 */
package tv.fenreren.android.livetv;

import android.widget.GridView;

import java.util.ArrayList;
import java.util.Locale;

import tv.fenreren.android.R;

public final class CountryFilterTask implements Runnable {
  public final int kind;
  public final LiveTvBrowser    owner;
  public final boolean          selectFirst, restoreSelection;
  public final ArrayList<String> codes, names;
  public final int              selectedIndex;
  public final long             stamp;
  public final String           query;

  /**
   * Sets kind 1, the apply step; the two constructors differ only by where the query and stamp go,
   * so that argument order decides which role the task takes.
   */
  public CountryFilterTask(
    final LiveTvBrowser activity,
    final long stamp,
    final ArrayList<String> codes,
    final ArrayList<String> names,
    final boolean selectFirst,
    final boolean restoreSelection,
    final String query,
    final int selectedIndex
  ) {
    this.kind             = 1;
    this.owner            = activity;
    this.stamp            = stamp;
    this.codes            = codes;
    this.names            = names;
    this.selectFirst      = selectFirst;
    this.restoreSelection = restoreSelection;
    this.query            = query;
    this.selectedIndex    = selectedIndex;
  }

  public CountryFilterTask(
    final LiveTvBrowser activity,
    final String query,
    final ArrayList<String> codes,
    final ArrayList<String> names,
    final long stamp,
    final boolean selectFirst,
    final boolean restoreSelection,
    final int selectedIndex
  ) {
    this.kind             = 0;
    this.owner            = activity;
    this.query            = query;
    this.codes            = codes;
    this.names            = names;
    this.stamp            = stamp;
    this.selectFirst      = selectFirst;
    this.restoreSelection = restoreSelection;
    this.selectedIndex    = selectedIndex;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        // Filters the countries by name off the UI thread
        final String query = this.query;
        final ArrayList<String> codes = this.codes;
        final ArrayList<String> names = this.names;
        final long stamp = this.stamp;
        final boolean selectFirst = this.selectFirst;
        final boolean restoreSelection = this.restoreSelection;
        final int selectedIndex = this.selectedIndex;
        // Example: the query " FRA " becomes "fra" and matches "France"; an empty or blank query
        // matches every name, because contains("") is true.
        String q = query.trim().toLowerCase(Locale.ROOT);
        ArrayList<String> mc = new ArrayList<>();
        ArrayList<String> mn = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
          // An interrupted filter returns without posting anything, so the grid keeps its previous
          // contents.
          if (Thread.currentThread().isInterrupted()) {
            return;
          }
          String name = names.get(i);
          boolean m = name.toLowerCase(Locale.ROOT).contains(q);
          if (m) {
            mc.add(codes.get(i));
            mn.add(names.get(i));
          }
        }
        // The untrimmed query is passed on, so the empty-query check in the apply step treats a
        // query of only spaces as non-empty.
        owner.activity.runOnUiThread(new CountryFilterTask(owner, stamp, mc, mn, selectFirst, restoreSelection, query, selectedIndex));
        break;
      }
      default: {
        // Shows the filtered result unless a newer search has started
        LiveTvBrowser u = owner;
        GridView grid                    = u.countryGrid;
        ArrayList<String> displayed      = u.hiddenItems;
        ArrayList<String> matchedCodes   = u.channels;
        LiveTvActivity activity          = u.activity;
        if (
          !activity.isFinishing() &&
            !activity.isDestroyed() &&
            stamp == u.searchGeneration
        ) {
          // codes and names are filled in the same order, so one grid position indexes both lists;
          // ListItemClickListener reads channels by that position.
          matchedCodes.clear();
          matchedCodes.addAll(codes);
          displayed.clear();
          displayed.addAll(names);
          grid.setAdapter(new TextRowAdapter(u, activity, displayed, 0));

          if (
            (selectFirst ||
              (restoreSelection &&
                u.searchMode &&
                query.isEmpty()))
          ) {
            // Clamped to the list: selectedIndex 7 with 3 matches selects 2, and with no matches
            // max(0, -1) gives 0.
            grid.requestFocus();
            grid.setSelection(
              Math.max(
                0,
                Math.min(
                  selectedIndex,
                  matchedCodes.size() - 1
                )
              )
            );
          }

          // The count label is rewritten only when countryCodes is non-empty; otherwise it keeps
          // its current text.
          if (
            !u.countryCodes.isEmpty()
          ) {
            u.loadingLabel.setText(
              activity.getString(
                R.string.l10n_1_d_countries_choose_one_to_open_its_channel_guide,
                matchedCodes.size()
              )
            );
          }
        }
        break;
      }
    }
  }
}
