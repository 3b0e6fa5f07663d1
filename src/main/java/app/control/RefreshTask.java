package app.control;

import tv.fenreren.android.MainActivity;

/**
 * Checks the content platform's config revision for the main screen and posts
 * {@code new DispatchTask(this, revision, snapshot, 2)} with the result (either may be null when
 * that part was not returned), e.g. revision "42", snapshot "code:…".
 */
public final class RefreshTask implements Runnable {
    public final MainActivity activity;

    public RefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: MainActivity: home, catalogue, details, search, watch history, language");
    }
}
