/*
 * originOf turns the launching Intent into an origin label. recordEntry stores that label with a
 * fresh entry id per Activity and queues an entry event, and originJson and logTransition later
 * attach the id and label to other events of that Activity. The map is weak-keyed on the Activity
 * and every access is synchronized on it. A RuntimeException or JSONException while building or
 * queueing an event is swallowed, so it does not reach the lifecycle caller.
 */
package app.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.DiagnosticsManager;
import tv.fenreren.android.FenreRenLauncherActivity;

/**
 * Records where each Activity entry came from and attaches that origin to
 * diagnostics events of the same Activity.
 */
public abstract class EntryOrigin {

    /**
     * Origins accepted from the explicit ENTRY_ORIGIN extra. Any other extra value, null included,
     * is ignored, and the Intent's action and categories decide instead.
     */
    public static final Set VALID_ORIGINS =
            Collections.unmodifiableSet(
                    new HashSet<>(
                            Arrays.asList(
                                    "service_notification",
                                    "recovery_notification",
                                    "launcher_setup_return",
                                    "home_fallback_open_app",
                                    "home_activity_forward")));

    /**
     * Maps each Activity to its EntryOriginRecord; the weak keys mean this map alone does not keep
     * a finished Activity reachable.
     */
    public static final WeakHashMap originsByActivity = new WeakHashMap<>();

    /**
     * Checks run in this order: restored state, null Intent, a listed extra, then MAIN categories
     * with HOME before LEANBACK_LAUNCHER before LAUNCHER. A MAIN intent with both HOME and
     * LAUNCHER gives "home_intent", and a VIEW intent without the extra gives "unknown".
     */
    public static String originOf(Intent intent, boolean savedStateRestored) {
        if (savedStateRestored) return "activity_recreated";
        if (intent == null) return "unknown";
        String explicit = intent.getStringExtra("tv.fenreren.android.ENTRY_ORIGIN");
        if (VALID_ORIGINS.contains(explicit)) return explicit;
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            return "unknown";
        }
        if (intent.hasCategory(Intent.CATEGORY_HOME)) return "home_intent";
        if (intent.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            return "tv_launcher_intent";
        }
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            return "launcher_intent";
        }
        return "main_intent_unknown_origin";
    }

    public static JSONObject originJson(Context context) {
        JSONObject fields = new JSONObject();
        // Non-Activity contexts and Activities with no record get an empty object, so callers can
        // always chain put() onto the result.
        if (!(context instanceof Activity)) return fields;
        synchronized (originsByActivity) {
            EntryOriginRecord origin = (EntryOriginRecord) originsByActivity.get((Activity) context);
            if (origin != null) {
                try {
                    fields.put("origin_entry_id", origin.entryId)
                        .put("origin_source", origin.source);
                } catch (JSONException ignored) {
                }
            }
        }
        return fields;
    }

    public static void logTransition(Activity activity, String event) {
        // Transitions of the launcher activity are not logged.
        if (activity instanceof FenreRenLauncherActivity) return;
        try {
            DiagnosticsManager.queueEvent(event, originJson(activity)
                    .put("activity", activity.getClass().getSimpleName())
                    .put("activity_transition", true));
        } catch (RuntimeException | JSONException ignored) {
        }
    }

    public static void recordEntry(
            Activity activity,
            Intent intent,
            String event,
            boolean savedStateRestored) {
        try {
            String origin = originOf(intent, savedStateRestored);
            // Each call makes a new record with a new entry id, replacing any earlier record for
            // this Activity.
            EntryOriginRecord record = new EntryOriginRecord(origin);
            synchronized (originsByActivity) {
                originsByActivity.put(activity, record);
            }
            // The fields are read back through originJson, so the event carries the entry id just
            // stored.
            JSONObject fields = originJson(activity)
                    .put("delivery", event)
                    .put("restored", savedStateRestored)
                    .put("origin_evidence", "intent_observation")
                    .put("activity", activity.getClass().getSimpleName());
            DiagnosticsManager.queueEvent(
                    activity instanceof FenreRenLauncherActivity
                            ? "home_entry" : "ui_entry",
                    fields);
        } catch (RuntimeException | JSONException ignored) {
        }
    }
}
