package telemetry;

import android.view.View;

/**
 * Sets what activating a view (a click, or OK/Enter on the remote) does.
 */
public final class ViewActivation {
    private ViewActivation() {
    }

    public static void setActivationListener(View view, View.OnClickListener listener) {
        // Replaces the view's previous click listener, if any.
        view.setOnClickListener(listener);
    }
}
