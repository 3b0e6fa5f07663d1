/*
 * Click listener whose kind picks the behaviour: a triple-tap detector, a switch to a random
 * different proxy, forwarding to MainActivity handlers, or bumping an activation counter before
 * delegating. target and extra carry the objects each kind casts to, so a kind paired with the
 * wrong arguments fails with ClassCastException at click time.
 */
package app.proxy;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.bootstrap.MediaInfo;
import actions.ActionRunnable;
import telemetry.ActivationToken;
import tv.fenreren.android.MainActivity;
import tv.fenreren.android.proxy.ProxySettingsActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ClickHandler(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                liveDelaySeconds.TapCounter state = (liveDelaySeconds.TapCounter) target;
                ActionRunnable action = (ActionRunnable) extra;
                long now = SystemClock.elapsedRealtime();
                // The window runs from the first tap, because lastTapAt only moves when a new
                // sequence starts. Taps at 0, 800 and 1400 ms run the action and reset the count,
                // while a third tap at 1600 ms starts a new sequence at 1.
                if (state.count == 0 || now - state.lastTapAt > 1500L) { state.lastTapAt = now; state.count = 1; }
                else { state.count++; if (state.count == 3) { state.count = 0; action.run(); } }
                return;
            }
            case 1: {
                ProxySettingsActivity s = (ProxySettingsActivity) target; TextView t = (TextView) extra;
                // The button is disabled at once and the task is posted for 700 ms later, so a
                // disabled button gets no more clicks during the switch.
                int mode = ProxySettingsActivity.DEFAULT_MODE; t.setEnabled(false); s.mainHandler.postDelayed(new ProxyTask2(2, s, t), 700L);
                boolean switched = false;
                // The refresh, the choice and the key update all happen while the ProxyCatalogue
                // class lock is held.
                synchronized (ProxyCatalogue.class) {
                    ProxyCatalogue.refreshCurrent();
                    ArrayList<ProxyAddress> c = new ArrayList<>();
                    // Only live proxies other than the current one are candidates, so with one
                    // live proxy or none nothing switches.
                    for (ProxyAddress x : (List<ProxyAddress>) ProxyCatalogue.liveProxies)
                        if (!x.address().equals(ProxyCatalogue.currentKey)) c.add(x);
                    if (!c.isEmpty()) {
                        // The pick is uniform over the remaining candidates, and the chosen key's
                        // cooldown entry is removed.
                        ProxyCatalogue.currentKey = c.get(ProxyCatalogue.random.nextInt(c.size())).address();
                        ProxyCatalogue.lastRefresh++;
                        ProxyCatalogue.cooldowns.remove(ProxyCatalogue.currentKey);
                        switched = true;
                    }
                }
                if (!switched) {
                    s.testHintView.setText("No different proxy is available in the downloaded list.");
                    s.refreshStatus();
                    return;
                }
                s.testHintView.setText("Selected a different proxy. New playback connections will use it.");
                s.refreshStatus();
                return;
            }
            case 2: MainActivity.forwardRequestsClick((MainActivity) target, (EditText) extra, v); return;
            case 3: MainActivity.forwardDetailsClick((MainActivity) target, (TextView) extra, v); return;
            case 4: MainActivity.handleDownloadItemClick((MainActivity) target, (MediaInfo) extra, v); return;
            case 5: MainActivity.forwardNetworkSettingsClick((MainActivity) target, (String[]) extra, v); return;
            // Counts the activation on the token before running the wrapped listener with the same
            // view.
            default: { ActivationToken h = (ActivationToken) target; View.OnClickListener l = (View.OnClickListener) extra; h.activationId++; l.onClick(v); return; }
        }
    }
}
