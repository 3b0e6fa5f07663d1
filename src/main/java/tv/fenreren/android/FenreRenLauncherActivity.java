package tv.fenreren.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The HOME-category launcher entry. It offers "open app" and "home settings"; it finishes when a
 * handoff to another home app is allowed (PlayerUtils.allowHandoff on the "home_handoff_*" keys of
 * "fenreren_settings") and one exists, e.g. origin "home_fallback_open_app" opens MainActivity.
 */
public final class FenreRenLauncherActivity extends Activity {
    private static final String NOT_YET = "not yet: Device prompts, home launcher, announcements";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Opens MainActivity with the given entry origin, e.g. "home_fallback_open_app". */
    public void launchMainActivity(String origin) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Whether a home app other than this one is installed. */
    public boolean hasAlternativeHome() {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
