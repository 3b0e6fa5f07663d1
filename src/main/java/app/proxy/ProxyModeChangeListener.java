/*
 * Applies a proxy-mode radio choice. It maps the checked id to mode 0–2 and, when that differs
 * from the current mode, stores it globally and in preferences, then clears StreamProxy's host
 * state, pools and clients under its class lock. The removed clients and pooled entries go to
 * StreamProxy's executor after the lock is released. The session registry is then reset and a task
 * is posted to the UI thread. The screen is refreshed on every call.
 */
package app.proxy;

import events.IndexedRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.dispatch.TaskRunnable2;
import tv.fenreren.android.proxy.ProxySettingsActivity;

public final class ProxyModeChangeListener implements android.widget.RadioGroup.OnCheckedChangeListener {
    public final ProxySettingsActivity activity;

    public ProxyModeChangeListener(ProxySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(android.widget.RadioGroup radioGroup, int checkedId) {
        ProxySettingsActivity activity = this.activity;
        // Mode buttons use ids 3100, 3101 and 3102
        int mode = checkedId - 3100;
        if (mode < 0 || mode > 2) {
            // Any other id throws before anything is stored.
            throw new IllegalArgumentException("Unknown proxy mode");
        }
        // Called before ProxyUtils.mode and ProxyUtils.prefs are used below.
        ProxyUtils.ensureLoaded(activity);
        // Choosing the current mode again skips the whole reset.
        if (ProxyUtils.mode != mode) {
            ProxyUtils.mode = mode;
            ProxyUtils.prefs.edit().putInt("mode", mode).apply();
            ArrayList pooled = new ArrayList<>();
            ArrayList clients = new ArrayList<>();
            // Collected and cleared under the lock so new lookups start empty; the collected
            // objects are only handed on after the lock is released.
            synchronized (StreamProxy.class) {
                StreamProxy.hostStates.clear();
                StreamProxy.hostFailures.clear();
                for (Map map : (Collection<Map>) (Collection) StreamProxy.poolsByProxy.values()) {
                    pooled.addAll(map.values());
                }
                StreamProxy.poolsByProxy.clear();
                HashMap clientMap = StreamProxy.clientsByProxy;
                clients.addAll(clientMap.values());
                clientMap.clear();
            }
            StreamProxy.executor.execute(new TaskRunnable2(29, clients, pooled));
            ProxySessionRegistry.reset();
            UiThread.handler.post(new IndexedRunnable(10));
        }
        activity.refreshUi();
    }
}
