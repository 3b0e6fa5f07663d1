/*
 * Forwards each window-insets dispatch for the view to ProxySettingsActivity.applySystemBarInsets
 * and returns the insets it received unchanged.
 */
package app.proxy;

import android.view.View;
import android.view.WindowInsets;

import tv.fenreren.android.proxy.ProxySettingsActivity;

public final class ProxySettingsInsetsListener implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        ProxySettingsActivity.applySystemBarInsets(view, insets);
        return insets;
    }

}
