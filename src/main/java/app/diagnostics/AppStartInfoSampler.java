/*
 * Looks through the platform's recent process start records for the one that describes the running
 * process, and writes the result into a JSONObject the caller passes in. findCurrentProcessStart
 * keeps only cold-start records whose pid, real uid and process name match this process. It then
 * checks each record's startup timestamps against this process's start and the current uptime.
 * startInfoToJson renders the chosen record, and getTimestamp reads one timestamp, with 0 meaning
 * absent. The "outcome" key tells the caller whether a record matched, only an identity match was
 * found, none was found, or the service was missing.
 */
package app.diagnostics;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.check.InsetsPaddingListener;

public abstract class AppStartInfoSampler {

    /**
     * Returns the same output object with keys added, and every return path sets "outcome".
     * ApplicationStartInfo and getHistoricalProcessStartReasons exist only from API 35, so callers
     * must not reach this on older platforms.
     */
    public static JSONObject findCurrentProcessStart(
            Application application, String processName, JSONObject output)
            throws JSONException {
        ActivityManager activityManager =
                (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService may return null, so this is reported before any history is read.
        if (activityManager == null) {
            return output.put("outcome", "unavailable");
        }

        // At most 20 records are requested.
        List<ApplicationStartInfo> records = activityManager.getHistoricalProcessStartReasons(20);
        // Both readings are SystemClock uptime in milliseconds. They are taken once, before the
        // loop, so every record is compared against the same pair of values.
        long observedUptimeNs = SystemClock.uptimeMillis();
        long processStartNs = Process.getStartUptimeMillis();
        output.put("history_count", records.size())
                .put("process_start_uptime_ms", processStartNs)
                .put("observed_uptime_ms", observedUptimeNs)
                .put("pid", Process.myPid());

        // Holds the first record that passes the identity and cold-start filter but fails the time
        // check. Later such records do not replace it.
        ApplicationStartInfo fallback = null;
        for (ApplicationStartInfo record : records) {
            // Only records of this pid, uid and process name count; hot and warm starts are skipped.
            if (record.getPid() != Process.myPid() || record.getRealUid() != Process.myUid()
                    || !processName.equals(record.getProcessName())
                    || record.getStartType() == ApplicationStartInfo.START_TYPE_HOT
                    || record.getStartType() == ApplicationStartInfo.START_TYPE_WARM) {
                continue;
            }
            Map<Integer, Long> startupTimestamps = record.getStartupTimestamps();
            long bindApplicationNs =
                    getTimestamp(ApplicationStartInfo.START_TIMESTAMP_BIND_APPLICATION,
                            startupTimestamps);
            long applicationOnCreateNs =
                    getTimestamp(ApplicationStartInfo.START_TIMESTAMP_APPLICATION_ONCREATE,
                            startupTimestamps);
            long launchNs = getTimestamp(
                    ApplicationStartInfo.START_TIMESTAMP_LAUNCH, startupTimestamps);
            // A record with either a bind-application or an application-onCreate timestamp is
            // checked against those, with 2000 as the last argument. Otherwise its launch
            // timestamp is checked with 30_000. For example, bind = 0 and onCreate = 0 with launch
            // > 0 takes the launch path and reports "pid_name_uid_launch_time".
            boolean hasFrameworkTimestamp =
                    bindApplicationNs > 0L || applicationOnCreateNs > 0L;
            boolean timestampMatches = hasFrameworkTimestamp
                                               ? InsetsPaddingListener.matchesStartTime(
                                                       processStartNs, observedUptimeNs,
                                                       bindApplicationNs, 2000L)
                                                        || InsetsPaddingListener.matchesStartTime(
                                                                processStartNs, observedUptimeNs,
                                                                applicationOnCreateNs, 2000L)
                                               : InsetsPaddingListener.matchesStartTime(
                                                       processStartNs, observedUptimeNs,
                                                       launchNs, 30_000L);
            // The first record that matches wins and returns at once; later records are not
            // examined.
            if (timestampMatches) {
                return output.put("outcome", "matched_current_process")
                        .put("current_process_match", true)
                        .put("match_basis", hasFrameworkTimestamp
                                        ? "pid_name_uid_process_time"
                                        : "pid_name_uid_launch_time")
                        .put("start", startInfoToJson(record));
            }
            if (fallback == null) {
                fallback = record;
            }
        }

        // Reached when at least one record passed the filter but none matched in time; the
        // earliest such record in list order is reported.
        if (fallback != null) {
            return output.put("outcome", "pid_match_time_unverified")
                    .put("candidate", startInfoToJson(fallback));
        }
        return output.put("outcome", "no_current_process_record");
    }

    /**
     * Builds a new JSONObject from the record alone, without touching the caller's output object.
     */
    public static JSONObject startInfoToJson(ApplicationStartInfo startInfo) throws JSONException {
        JSONObject output = new JSONObject().put("reason", startInfo.getReason());
        String reasonName;
        // Any reason not listed, including codes unknown to this build, becomes "other"; the raw
        // code is still kept under "reason".
        switch (startInfo.getReason()) {
        case ApplicationStartInfo.START_REASON_ALARM:
            reasonName = "alarm";
            break;
        case ApplicationStartInfo.START_REASON_BACKUP:
            reasonName = "backup";
            break;
        case ApplicationStartInfo.START_REASON_BOOT_COMPLETE:
            reasonName = "boot_complete";
            break;
        case ApplicationStartInfo.START_REASON_BROADCAST:
            reasonName = "broadcast";
            break;
        case ApplicationStartInfo.START_REASON_CONTENT_PROVIDER:
            reasonName = "content_provider";
            break;
        case ApplicationStartInfo.START_REASON_JOB:
            reasonName = "job";
            break;
        case ApplicationStartInfo.START_REASON_LAUNCHER:
            reasonName = "launcher";
            break;
        case ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS:
            reasonName = "recents";
            break;
        case ApplicationStartInfo.START_REASON_PUSH:
            reasonName = "push";
            break;
        case ApplicationStartInfo.START_REASON_SERVICE:
            reasonName = "service";
            break;
        case ApplicationStartInfo.START_REASON_START_ACTIVITY:
            reasonName = "activity";
            break;
        default:
            reasonName = "other";
        }
        // Both flags depend only on SDK_INT. On 36 both are true; on 35, component_supported is
        // false and the inaccuracy flag is true.
        output.put("reason_name", reasonName)
                .put("was_force_stopped", startInfo.wasForceStopped())
                .put("start_type", startInfo.getStartType())
                .put("startup_state", startInfo.getStartupState())
                .put("component_supported", Build.VERSION.SDK_INT >= 36)
                .put("service_launch_timestamp_may_be_inaccurate",
                        Build.VERSION.SDK_INT <= 36);
        if (Build.VERSION.SDK_INT >= 36) {
            // Compiled against SDK 35, which lacks the method: it is looked up by name.
            try {
                // Whatever getStartComponent returns is stored under "component"; a null result
                // leaves the key out.
                output.put("component", ApplicationStartInfo.class.getMethod("getStartComponent").invoke(startInfo));
            } catch (ReflectiveOperationException e) {
                // Left out when the platform does not have it after all.
            }
        }

        // The checks run in order, so an intent carrying both HOME and LAUNCHER categories is
        // reported as "home".
        Intent startIntent = startInfo.getIntent();
        String intentEntryHint;
        if (startIntent == null) {
            intentEntryHint = "unavailable";
        } else if (startIntent.hasCategory(Intent.CATEGORY_HOME)) {
            intentEntryHint = "home";
        } else if (startIntent.hasCategory("android.intent.category.LEANBACK_LAUNCHER")) {
            intentEntryHint = "tv_launcher";
        } else if (startIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            intentEntryHint = "launcher";
        } else {
            intentEntryHint = "other";
        }
        output.put("intent_entry_hint", intentEntryHint);

        JSONObject timestamps = new JSONObject();
        // This array and keep are parallel: the timestamp of timestampTypes[i] is written under
        // keep[i]. Adding a type means adding its key at the same index.
        int[] timestampTypes = {
            ApplicationStartInfo.START_TIMESTAMP_LAUNCH,
            ApplicationStartInfo.START_TIMESTAMP_FORK,
            ApplicationStartInfo.START_TIMESTAMP_APPLICATION_ONCREATE,
            ApplicationStartInfo.START_TIMESTAMP_BIND_APPLICATION,
            ApplicationStartInfo.START_TIMESTAMP_FIRST_FRAME,
            ApplicationStartInfo.START_TIMESTAMP_FULLY_DRAWN
        };
        String[] keep =
                {
                        "launch_ns",
                        "fork_ns",
                        "application_oncreate_ns", "bind_application_ns",
                        "first_frame_ns",
                        "fully_drawn_ns"};
        Map<Integer, Long> startupTimestamps = startInfo.getStartupTimestamps();
        for (int index = 0; index < timestampTypes.length; index++) {
            long timestamp = getTimestamp(timestampTypes[index], startupTimestamps);
            // Missing or zero timestamps are skipped, so the nested object can be empty.
            if (timestamp > 0L) {
                timestamps.put(keep[index], timestamp);
            }
        }
        return output.put(
                "timestamps_monotonic_ns", timestamps);
    }

    /**
     * The int key is boxed to Integer for the raw-Map lookup. A missing key yields 0, which
     * callers treat as not recorded. A value that is not a Long fails the cast with
     * ClassCastException.
     */
    public static long getTimestamp(int timestampType, Map startupTimestamps) {
        Long value = (Long) startupTimestamps.get(timestampType);
        return value == null ? 0L : value;
    }
}
