package tv.fenreren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.EntryOrigin;
import app.control.LauncherClickListener;
import app.control.PlayerUtils;

/**
 * The HOME-category launcher entry. It offers "open app" and "home settings"; it finishes when a
 * handoff to another home app is allowed (PlayerUtils.allowHandoff on the "home_handoff_*" keys of
 * "fenreren_settings") and one exists, e.g. origin "home_fallback_open_app" opens MainActivity.
 */
public final class FenreRenLauncherActivity extends Activity {

    /**
     * A HOME press forwards straight to MainActivity (origin "home_activity_forward") while
     * handoffs are allowed: at most 3 within 5 s, e.g. a main screen that keeps closing at once
     * gives a 4th HOME press this fallback screen instead of a loop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntryOrigin.recordEntry(this, getIntent(), "create", savedInstanceState != null);
        if (savedInstanceState == null) {
            boolean allowed;
            synchronized (PlayerUtils.class) {
                allowed = PlayerUtils.allowHandoff(getSharedPreferences("fenreren_settings", 0), SystemClock.elapsedRealtime());
            }
            if (allowed) {
                launchMainActivity("home_activity_forward");
                finish();
                return;
            }
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(24, 33, 43));
        TextView title = new TextView(this);
        title.setText(R.string.home_recovery_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        root.addView(title);
        TextView message = new TextView(this);
        message.setText(R.string.home_recovery_message);
        message.setTextColor(Color.WHITE);
        root.addView(message);
        int[] labels = {R.string.home_recovery_open_app, R.string.home_recovery_settings, R.string.home_recovery_leave};
        int[] actions = {1, 0, 2};
        for (int i = 0; i < labels.length; i++) {
            // "Leave" is offered only when there is another home app to go back to.
            if (actions[i] == 2 && !hasAlternativeHome()) continue;
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setOnClickListener(new LauncherClickListener(this, actions[i]));
            root.addView(button, new LinearLayout.LayoutParams(-2, -2));
        }
        setContentView(root);
        root.getChildAt(2).requestFocus();
    }

    /** Opens MainActivity with the given entry origin, e.g. "home_fallback_open_app". */
    public void launchMainActivity(String origin) {
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra("tv.fenreren.android.ENTRY_ORIGIN", origin)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Whether a home app other than this one is installed. */
    public boolean hasAlternativeHome() {
        try {
            for (ResolveInfo info : getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo != null && !getPackageName().equals(info.activityInfo.packageName)) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }
}
