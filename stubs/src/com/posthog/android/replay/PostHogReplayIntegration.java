// Stand-in for the PostHog Android SDK (not served): only the members the app calls.
package com.posthog.android.replay;

import android.content.Context;
import android.view.MotionEvent;

import com.posthog.PostHogIntegration;
import com.posthog.PostHogInterface;
import com.posthog.android.PostHogAndroidConfig;
import com.posthog.internal.replay.RRMouseInteraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session replay. This stand-in records no screens: it keeps the touch interactions it is given
 * (type, x, y in pixels, timestamp) in memory while replay is on (config.getSessionReplay() and
 * installed), and sends each as a "$snapshot" event through the installed PostHog instance.
 */
public class PostHogReplayIntegration implements PostHogIntegration {
    public final Context context;
    public final PostHogAndroidConfig config;
    private final List<Map<String, Object>> interactions = new ArrayList<>();
    private PostHogInterface postHog;
    /** Whether the replay's view listeners are currently installed (K sets it). */
    public volatile boolean E;
    /** Whether a replay start is pending (I sets it). */
    public volatile boolean pendingStart;

    public PostHogReplayIntegration(Context context, PostHogAndroidConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public void install(PostHogInterface postHog) {
        this.postHog = postHog;
    }

    @Override
    public void uninstall() {
        this.postHog = null;
    }

    public boolean isSessionReplayEnabled() {
        return postHog != null && config.getSessionReplay();
    }

    /** Same as isSessionReplayEnabled (the name DispatchRunnable calls). */
    public boolean s() {
        return isSessionReplayEnabled();
    }

    /** Marks the view listeners installed or removed. */
    public void K(boolean installed) {
        E = installed;
    }

    /** Marks a replay start pending or not. */
    public void I(boolean pending) {
        pendingStart = pending;
    }

    /**
     * Adds the view's wireframe (id, x, y, width, height) to the list and remembers the view in
     * ref; views that are not shown are skipped.
     */
    public static void k(android.view.View view, PostHogReplayIntegration integration, kotlin.jvm.internal.Ref.ObjectRef ref,
            ArrayList wireframes) {
        if (view == null || !view.isShown()) {
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Map<String, Object> wireframe = new HashMap<>();
        wireframe.put("id", System.identityHashCode(view));
        wireframe.put("x", location[0]);
        wireframe.put("y", location[1]);
        wireframe.put("width", view.getWidth());
        wireframe.put("height", view.getHeight());
        wireframes.add(wireframe);
        ref.element = view;
    }

    public void generateMouseInteractions(long timestamp, MotionEvent event, RRMouseInteraction type) {
        List<Map<String, Object>> batch = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            Map<String, Object> data = new HashMap<>();
            data.put("type", type.getValue());
            data.put("id", event.getPointerId(i));
            data.put("x", Math.round(event.getX(i)));
            data.put("y", Math.round(event.getY(i)));
            data.put("timestamp", timestamp);
            batch.add(data);
        }
        synchronized (interactions) {
            interactions.addAll(batch);
        }
        PostHogInterface target = postHog;
        if (target != null && !batch.isEmpty()) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("$snapshot_source", "mobile");
            properties.put("$snapshot_data", batch);
            target.capture("$snapshot", null, properties, null, null, null, null);
        }
    }

    /** The touch interactions recorded so far, oldest first (a copy). */
    public List<Map<String, Object>> getInteractions() {
        synchronized (interactions) {
            return Collections.unmodifiableList(new ArrayList<>(interactions));
        }
    }
}
