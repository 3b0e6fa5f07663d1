package tv.fenreren.android.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.proxy.ClickHandler;
import app.proxy.DebugListToggleListener;
import app.proxy.ProxyActionClickListener;
import app.proxy.ProxyAddress;
import app.proxy.ProxyCatalogue;
import app.proxy.ProxyModeChangeListener;
import app.proxy.ProxySettingsInsetsListener;
import app.proxy.ProxyUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The proxy/network settings screen: a mode radio group (ids 3100, 3101, 3102 = modes 0, 1, 2),
 * a proxy test with its hint, the current route status and a debug list toggle.
 */
public final class ProxySettingsActivity extends Activity {
    /** Read and ignored by ClickHandler. */
    public static final int DEFAULT_MODE = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread; shutdownNow in onDestroy interrupts a running task and drops
     * queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public View testButton;
    public TextView statusView;
    public TextView testHintView;
    public boolean destroyed;
    public RadioGroup modeGroup;
    public CheckBox debugList;

    /**
     * Pads the view by the system bar insets so content clears the status and navigation bars.
     * Example: a 48 px status bar gives a top padding of 48 px.
     */
    public static void applySystemBarInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before refreshUi reads ProxyUtils.mode.
        ProxyUtils.loadProxyMode(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        root.setOnApplyWindowInsetsListener(new ProxySettingsInsetsListener());
        TextView title = new TextView(this);
        title.setText("Playback proxy");
        title.setTextSize(24);
        modeGroup = new RadioGroup(this);
        String[] modes = {"Automatic: use the proxy where direct playback fails",
                "Always use the proxy", "Off: always connect directly"};
        for (int i = 0; i < modes.length; i++) {
            RadioButton mode = new RadioButton(this);
            // Ids 3100 + i match modes 0 to 2; refreshUi checks 3100 + mode, and the mode is read
            // back from the same offset.
            mode.setId(3100 + i);
            mode.setText(modes[i]);
            modeGroup.addView(mode);
        }
        statusView = new TextView(this);
        Button test = new Button(this);
        test.setText("Test proxy connection");
        test.setOnClickListener(new ProxyActionClickListener(this, 0));
        testButton = test;
        testHintView = new TextView(this);
        Button another = new Button(this);
        another.setText("Pick another proxy");
        another.setOnClickListener(new ClickHandler(1, this, another));
        debugList = new CheckBox(this);
        debugList.setText("Show the proxy list");
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new ProxyActionClickListener(this, 1));
        for (View view : new View[] {title, modeGroup, statusView, test, testHintView, another, debugList, close}) {
            root.addView(view);
        }
        setContentView(root);
        // Runs before the listeners are attached, so showing the saved mode and debug flag does
        // not fire them as user changes.
        refreshUi();
        modeGroup.setOnCheckedChangeListener(new ProxyModeChangeListener(this));
        debugList.setOnCheckedChangeListener(new DebugListToggleListener(this));
    }

    @Override
    protected void onDestroy() {
        // Set before the executor stops, so a task that ends afterwards can see the screen is
        // gone.
        this.destroyed = true;
        this.executor.shutdownNow();
        super.onDestroy();
    }

    /** Re-reads the mode and redraws the whole screen. */
    public final void refreshUi() {
        modeGroup.check(3100 + ProxyUtils.mode);
        // Read from the saved preference, not from the checkbox, so the screen matches what is
        // stored.
        debugList.setChecked(getApplicationContext().getSharedPreferences("playback_proxy_settings", 0).getBoolean("debug_list", false));
        refreshStatus();
    }

    /** Redraws the route status line. */
    public final void refreshStatus() {
        // Any mode other than 0 or 1 shows as "Off".
        String mode = ProxyUtils.mode == 0 ? "Automatic" : ProxyUtils.mode == 1 ? "Always" : "Off";
        String key = ProxyCatalogue.getCurrentKey();
        StringBuilder status = new StringBuilder("Mode: ").append(mode)
                .append("\nCurrent proxy: ").append(key.isEmpty() ? "none" : key)
                .append("\n").append(ProxyUtils.lastProxyInfo);
        // The debug list shows every downloaded proxy, marking the ones cooling down.
        if (debugList.isChecked()) {
            // Held for the whole loop, so the list and the cooldowns are read as one consistent
            // view.
            synchronized (ProxyCatalogue.class) {
                for (ProxyAddress proxy : ProxyCatalogue.liveProxies) {
                    status.append("\n• ").append(proxy.address()).append(ProxyCatalogue.cooldowns.containsKey(proxy.address()) ? " (cooling down)" : "");
                }
            }
        }
        statusView.setText(status);
    }
}
