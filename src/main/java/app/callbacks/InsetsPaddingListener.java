/*
 * Applies window insets as padding: type 0 pads the sports layout, and other types delegate to
 * MainActivity.applyWindowInsets and return its result.
 */
package app.callbacks;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final Activity activity;
    public final int type;

    public InsetsPaddingListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int type = this.type;
        Activity activity = this.activity;
        switch (type) {
            case 0:
                SportsActivity sports = (SportsActivity) activity;
                // Adds 18 dp on each side and 12 dp plus the system top or bottom inset
                // vertically; if dpToPx gives 24 px for 12 dp and the top inset is 48 px, the top
                // padding is 72 px.
                v.setPadding(
                        ThemeUtils.dpToPx(sports, 18),
                        ThemeUtils.dpToPx(sports, 12) + insets.getSystemWindowInsetTop(),
                        ThemeUtils.dpToPx(sports, 18),
                        ThemeUtils.dpToPx(sports, 12) + insets.getSystemWindowInsetBottom());
                break;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                return MainActivity.applyWindowInsets(mainActivity, v, insets);
        }
        // Type 0 returns the insets without consuming them, so child views still receive them.
        return insets;
    }
}
