/*
 * Styles the TextView rows of one ArrayAdapter in three ways, chosen by kind, with owner cast to
 * the type that style needs. Kind 0 draws large centered rounded tiles sized for tablets or
 * phones. Kind 1 draws category rows and highlights the selected category in text and background.
 * Any other kind sizes rows for TV or other devices on the main activity.
 */
package tv.fenreren.android.livetv;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import device.TvUtils;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class TextRowAdapter extends ArrayAdapter {
    public final Object owner;
    public final int kind;
    public TextRowAdapter(Object owner, Activity activity, ArrayList items, int kind) {
        // simple_list_item_1 is a single TextView, which is why each branch can cast
        // super.getView's result.
        super(activity, android.R.layout.simple_list_item_1, items);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0: {
                final TextView tv = (TextView) super.getView(i, view, viewGroup);
                tv.setTextColor(ThemeUtils.colorTextPrimary);
                LiveTvBrowser browser = (LiveTvBrowser) owner;
                tv.setTextSize(browser.isTablet ? 21f : 18f);
                tv.setGravity(Gravity.CENTER);
                tv.setMinHeight(browser.dp(browser.isTablet ? 100 : 90));
                tv.setMaxLines(2);
                tv.setBackground(ThemeUtils.createRoundedDrawable(-15195600, 14, browser.activity));
                return tv;
            }
            case 1: {
                final TextView tv2 = (TextView) super.getView(i, view, viewGroup);
                LiveTvBrowser browser = (LiveTvBrowser) owner;
                // categoryIds must line up with the adapter items by position, since row i is
                // compared with the selected category through categoryIds.get(i).
                tv2.setTextColor(browser.categoryIds.get(i).equals(browser.selectedCategory) ? ThemeUtils.colorAccent : ThemeUtils.colorTextPrimary);
                tv2.setTextSize(browser.isTablet ? 18f : 16f);
                tv2.setSingleLine(false);
                tv2.setMaxLines(2);
                tv2.setMinHeight(browser.dp(60));
                tv2.setBackground(ThemeUtils.createRoundedDrawable(browser.categoryIds.get(i).equals(browser.selectedCategory) ? -14339294 : -15656151, 8, browser.activity));
                return tv2;
            }
            // Every kind other than 0 and 1 needs owner to be a MainActivity, or the cast throws.
            default: {
                final TextView tv3 = (TextView) super.getView(i, view, viewGroup);
                tv3.setTextColor(ThemeUtils.colorTextPrimary);
                MainActivity activity = (MainActivity) owner;
                tv3.setTextSize(TvUtils.isTvDevice(activity) ? 18f : 16f);
                tv3.setMinimumHeight(ThemeUtils.dpToPx(activity, 52));
                return tv3;
            }
        }
    }
}
