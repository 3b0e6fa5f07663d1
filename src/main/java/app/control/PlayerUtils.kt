@file:JvmName("PlayerUtils")

package app.control

import android.content.SharedPreferences
import android.os.Trace
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import com.google.common.base.Preconditions
import app.vpnclient.DiagnosticEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import executor.DirectExecutor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource
import java.io.Closeable
import java.lang.reflect.Method
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import androidx.media3.common.text.Cue
import com.google.android.gms.tasks.Task

@JvmField
var cachedValue: Long = 0L

@JvmField
var cachedRethrowMethod: Method? = null

/**
 * Returns true if another home handoff is allowed: at most 3 handoffs
 * within a 5-second window.
 *
 * The window start and the handoff count are stored in [sp]:
 *
 *   - If there is no window yet, or [nowMs] lies outside the stored
 *     5-second window, the count starts again at 0 and the window
 *     starts at [nowMs].
 *   - If the count is already 3 or higher, a blocked flag is stored
 *     and every later call returns false.
 */
@Synchronized
fun allowHandoff(sp: SharedPreferences, nowMs: Long): Boolean {
    // Once set, the blocked flag is never cleared here, so the limit holds for the life of these
    // preferences.
    if (sp.getBoolean("home_handoff_blocked", false)) {
        return false
    }
    val startTime = sp.getLong("home_handoff_window", -1L)
    // A start time later than nowMs, as after a clock change, counts as outside the window and
    // restarts the count.
    val inWindow = startTime >= 0L &&
        nowMs >= startTime &&
        (nowMs - startTime) <= 5000L
    val currentCount = if (inWindow) sp.getInt("home_handoff_count", 0) else 0
    // Reached only on the fourth call inside one window: calls one to three return true and raise
    // the count to 3.
    if (currentCount >= 3) {
        sp.edit().putBoolean("home_handoff_blocked", true).commit()
        return false
    }
    sp.edit()
        .putLong(
            "home_handoff_window",
            if (currentCount == 0) nowMs else startTime,
        )
        .putInt("home_handoff_count", currentCount + 1)
        .commit()
    return true
}

/**
 * Returns the result of this task, suspending until it completes.
 */
suspend fun <T> Task<T>.awaitTask(): T {
    // A completed task is answered directly, without registering a listener.
    if (isComplete) {
        val exception = exception
        if (exception != null) {
            throw exception
        }
        if (isCanceled) {
            throw CancellationException("Task $this was cancelled normally.")
        }
        return result
    }
    // Cancelling the coroutine does not remove the enqueued listener; resuming an already
    // cancelled continuation is ignored.
    return suspendCancellableCoroutine { cont ->
        // The task's listener queue is private: addOnCompleteListener enqueues the same entry and
        // also covers the case where the task completed after the isComplete check.
        addOnCompleteListener(
            DirectExecutor.DIRECT,
        ) { completed: Task<T> ->
                val exception = completed.exception
                if (exception != null) {
                    cont.resumeWithException(exception)
                } else if (completed.isCanceled) {
                    cont.cancel()
                } else {
                    cont.resume(completed.result)
                }
            }
    }
}

/**
 * Begins a tracing section with the given [name].
 *
 * If [name] is more than 127 characters long, it will be trimmed to 127 characters.
 */
fun beginSection(name: String) {
    // Trace rejects section names longer than 127 characters, so longer names are cut here rather
    // than failing.
    Trace.beginSection(name.take(127))
}

/**
 * Accepts only known script URLs: an http or https URL with a host whose
 * path is either the fixed embed script path or, on a .cfd / .rest / .cyou
 * host, a `k<token>/VvMrO` path with a 10-to-24 char alphanumeric token.
 *
 * Always false when [allowArbitraryFqdn] is set or [url] is null.
 */
fun isTrustedUrl(
    url: String?,
    allowArbitraryFqdn: Boolean,
): Boolean {
    // A URL is judged only in the restricted mode; when any host is allowed, this check never
    // approves one.
    if (allowArbitraryFqdn || url == null) return false
    return try {
        val uri = URI(url)
        val scheme = uri.scheme
        if (!(
                scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)
            ) ||
            uri.host == null
        ) {
            return false
        }
        // This path is accepted on any http or https host.
        if ("/embed/f59d610a61063c7ef3ccdc1fd40d2ae6.js" == uri.path) {
            return true
        }
        // Lowercasing with Locale.ROOT keeps the suffix check independent of the device locale.
        val host = uri.host.lowercase(Locale.ROOT)
        if ((host.endsWith(".cfd") || host.endsWith(".rest") || host.endsWith(".cyou")) &&
            uri.path != null &&
            uri.path.matches(Regex("/k[A-Za-z0-9]{10,24}/VvMrO"))
        ) { // dynamic token path — no stable literal equivalent
            return true
        }
        false
    } catch (_: URISyntaxException) {
        false
    }
}

/**
 * Closes this, adding a failure while closing to [cause] as suppressed.
 */
fun Closeable?.closeSuppressed(cause: Throwable?) {
    if (this == null) return
    // With no cause to attach to, a failure from close() propagates to the caller.
    if (cause == null) {
        close()
        return
    }
    try {
        close()
    } catch (s: Throwable) {
        cause.addSuppressed(s)
    }
}

fun concatLongArrays(vararg arrays: LongArray): LongArray {
    // The sum is taken as a Long so that a total above Int.MAX_VALUE is detected instead of
    // wrapping.
    val length = arrays.fold(0L, { acc, a -> acc + a.size })
    val size = length.toInt()
    Preconditions.checkArgument(
        length == size.toLong(),
        "the total number of elements (%s) in the arrays must fit in an int",
        length,
    )
    val result = LongArray(size)
    var offset = 0
    for (a in arrays) {
        System.arraycopy(a, 0, result, offset, a.size)
        offset += a.size
    }
    return result
}

/**
 * Encodes [event] as a single JSON record.
 */
fun diagnosticEventToJson(event: DiagnosticEvent): JSONObject =
    JSONObject()
        .put("event_id", event.eventId)
        .put("device_id", event.deviceId)
        .put("occurred_at", event.occurredAt)
        .put("app_version", event.appVersion)
        .put("stage", event.stage)
        .put("event", event.event)
        .put("reason", event.reason)
        .put("detail", event.detail)
        .put("server_id", event.serverId)
        .put("attempt", event.attempt)
        .put("network_type", event.networkType)
        .put("battery_level", event.batteryLevel)
        .put("metadata", JSONObject(event.metadata))

/**
 * Decodes a single persisted JSON record.
 *
 * - metadata values are read as strings.
 * - optional fields that are not present default to empty values,
 *   "unknown" for `network_type` and -1 for `battery_level`.
 * - a malformed record (e.g. missing `event_id` / `device_id` /
 *   `stage` / `event`) returns null rather than throwing.
 */
fun jsonToDiagnosticEvent(json: JSONObject): DiagnosticEvent? {
    // Any failure, including a malformed metadata value, yields null, so one bad record can be
    // skipped.
    return try {
        // A missing or non-object metadata field becomes an empty map.
        val metaJson = json.optJSONObject("metadata") ?: JSONObject()
        val metadata = buildMap {
            for (key in metaJson.keys()) {
                put(key, metaJson.optString(key))
            }
        }
        DiagnosticEvent(
            json.getString("event_id"), // eventId
            json.getString("device_id"), // deviceId
            json.optLong("occurred_at"), // occurredAt
            json.optString("app_version"), // appVersion
            json.getString("stage"), // stage
            json.getString("event"), // event
            json.optString("reason"), // reason
            json.optString("detail"), // detail
            json.optString("server_id"), // serverId
            json.optInt("attempt"), // attempt
            json.optString("network_type", "unknown"), // networkType
            json.optInt("battery_level", -1), // batteryLevel
            metadata, // metadata
        )
    } catch (_: Throwable) {
        null
    }
}

/**
 * Folds the high 32 bits into the low 32 so both halves affect the hash, matching
 * java.lang.Long.hashCode.
 */
fun hashLong(value: Long): Int = ((value xor (value ushr 32))).toInt()

/**
 * Stores the playback engine and video output as Crashlytics custom keys
 * once crash reporting is ready.
 */
fun setCrashlyticsKeys(
    engine: String,
    videoOutput: String,
) {
    // Before crash reporting is ready the keys are dropped, not queued.
    if (SupportUtils.crashReportingReady) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("playback_engine", engine)
            crashlytics.setCustomKey("video_output", videoOutput)
        } catch (_: RuntimeException) {
            // Crashlytics unavailable, ignore
        } catch (_: LinkageError) {
            // Firebase SDK linkage unavailable, ignore
        }
    }
}

private const val OVERRIDE_ALL = -3.4028235E38f

fun Cue.Builder.removeSizeSpans() {
    // OVERRIDE_ALL and Int.MIN_VALUE clear any size set on the cue so the text falls back to its
    // default.
    setTextSize(OVERRIDE_ALL, Int.MIN_VALUE)
    val currentText = text
    if (currentText is Spanned) {
        val spannable: Spannable
        if (currentText is Spannable) {
            spannable = currentText
        } else {
            // A read-only Spanned is copied so its spans can be removed, and the copy replaces the
            // cue text.
            val valueOf = SpannableString.valueOf(currentText)
            setText(valueOf)
            // The cue is set to carry text, so any bitmap is cleared.
            // Media3 declares the parameter non-null, but null is what clears it.
            @Suppress("NULL_FOR_NONNULL_TYPE")
            setBitmap(null)
            spannable = valueOf
        }
        val spans = spannable.getSpans(0, spannable.length, Any::class.java)
        for (span in spans) {
            if (span is AbsoluteSizeSpan || span is RelativeSizeSpan) {
                spannable.removeSpan(span)
            }
        }
    }
}

fun resolveDimension(
    unit: Int,
    value: Float,
    viewportWidth: Int,
    viewportHeight: Int,
): Float {
    // An unset size stays unset whatever the unit.
    if (value == OVERRIDE_ALL) return OVERRIDE_ALL
    return when (unit) {
        // Units 0 and 1 are fractions of the viewport: 0.05 with a viewport height of 1080 gives
        // 54.
        0 -> value * viewportHeight
        1 -> value * viewportWidth
        2 -> value
        else -> OVERRIDE_ALL
    }
}

/**
 * Returns a copy of this response whose body is replaced by an unreadable body
 * carrying the original body's content type and length.
 */
fun Response.stripBody(): Response {
    val builder = newBuilder()
    val responseBody = body!!
    // Only metadata is kept, so the returned response's body cannot be read again (OkHttp 5's
    // UnreadableResponseBody; OkHttp 4.12 has none, so it is written here).
    val type = responseBody.contentType()
    val length = responseBody.contentLength()
    builder.body(object : ResponseBody() {
        override fun contentType() = type
        override fun contentLength() = length
        override fun source(): BufferedSource = throw IllegalStateException(
            "Unreadable ResponseBody! These Response objects have bodies that are stripped by certain calls like Call.execute().",
        )
    })
    return builder.build()
}

/** Valid channel ids: a lowercase letter followed by up to 31 of
 * lowercase letters, digits, '_' or '-'. */
fun isValidChannelId(id: String?): Boolean = id != null && id.matches(Regex("[a-z][a-z0-9_-]{0,31}")) && id != "all" // "all" is reserved
