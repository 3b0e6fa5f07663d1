/*
 * Window insets listener for a movie preview screen: each insets pass goes to
 * MoviePreviewActivity.applyWindowInsets with the stored activity and container, and the same
 * insets object is returned unchanged.
 */
package tv.fenreren.android.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class WindowInsetsListener
        implements View.OnApplyWindowInsetsListener {
    public final MoviePreviewActivity activity;
    public final LinearLayout container;

    public WindowInsetsListener(MoviePreviewActivity activity,
                                LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(
            View view, WindowInsets insets) {
        MoviePreviewActivity.applyWindowInsets(activity, container, insets);
        return insets;
    }
}
