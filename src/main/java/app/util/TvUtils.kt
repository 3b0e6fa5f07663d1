package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Looper
import android.util.Log
import com.google.android.gms.internal.measurement.d_2
import com.google.android.gms.internal.measurement.e_2
import com.google.android.gms.internal.measurement.g_2
import com.google.android.gms.internal.measurement.k_2
import com.google.android.gms.internal.measurement.l_2
import com.google.android.gms.internal.measurement.n_2
import com.google.android.gms.internal.measurement.q_2
import com.google.android.gms.internal.measurement.r_2
import com.google.android.gms.internal.measurement.w
import com.google.android.gms.dynamite.DynamiteThread
import androidx.datastore.core.DataMigration
import runtime.EventContext
import tv.fenreren.android.livetv.LiveTvActivity
import java.io.Closeable
import java.io.IOException
import java.net.DatagramSocket
import java.net.NetworkInterface
import java.util.Collections
import java.util.LinkedHashSet
import java.util.NoSuchElementException
import kotlin.math.abs
import kotlin.math.floor

abstract class TvUtils {

    abstract fun flush()

    abstract fun write(buffer: ByteArray, offset: Int, length: Int)

    companion object {
        // InitializerApi is internal to DataStore; this copy of its migration runner reaches it anyway.
        @JvmStatic
        @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
        suspend fun runAllCatching(list: List<Any?>, scope: androidx.datastore.core.InitializerApi<Any?>) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            // The step fills cleanUps while the scope is updated, so the list is only walked after
            // update returns.
            scope.updateData { startingData ->
                var data = startingData
                for (item in list) {
                    @Suppress("UNCHECKED_CAST")
                    val migration = item as DataMigration<Any?>
                    if (migration.shouldMigrate(data)) {
                        cleanUps.add { migration.cleanUp() }
                        data = migration.migrate(data)
                    }
                }
                data
            }
            // Every cleanup runs; the first failure is rethrown with later ones suppressed.
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (t: Throwable) {
                    val current = failure
                    if (current == null) {
                        failure = t
                    } else {
                        current.addSuppressed(t)
                    }
                }
            }
            // The first failure is rethrown only after every cleanup has had its chance to run.
            failure?.let { throw it }
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }

        @JvmStatic
        fun parseRetryAfter(s: String?): Long {
            val nowMs = System.currentTimeMillis()
            // A missing header, or one longer than 128 characters, falls back to 60 seconds
            // without any parsing.
            if (s == null || s.length > 128) return 60000L
            val value = s.trim { it <= ' ' }
            return try {
                val rawMs: Long
                // Up to eight digits are read as delta-seconds, so "120" gives 120000 ms. Anything
                // else must be an exact RFC 1123-style date, because lenient parsing is turned
                // off.
                if (value.matches("[0-9]{1,8}".toRegex())) {
                    rawMs = value.toLong() * 1000L
                } else {
                    val fmt = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
                    fmt.isLenient = false
                    rawMs = fmt.parse(value).time - nowMs
                }
                // The result is clamped to between 1 second and 1 hour. A date already in the past
                // therefore gives 1000, and "99999999" gives 3600000.
                Math.max(1000L, Math.min(3600000L, rawMs))
            } catch (e: Exception) {
                // A parse failure, or a null from parse, also falls back to 60 seconds.
                60000L
            }
        }

        @JvmStatic
        fun equalsIgnoreCase(a: String, b: String): Boolean {
            val firstLen = a.length
            // Identical references match before any length check or per-character work.
            if (a === b) return true
            if (firstLen != b.length) return false
            var i = 0
            while (i < firstLen) {
                val once = a[i]
                val other = b[i]
                if (once != other) {
                    // Offset from 'a' after folding to lower case; only ASCII letters fall below 26.
                    val ca = ((once.code or 0x20) - 'a'.code).toChar()
                    val cb = ((other.code or 0x20) - 'a'.code).toChar()
                    if (ca.code >= 26 || ca != cb) return false
                }
                i++
            }
            return true
        }

        @JvmStatic
        fun canProtectSockets(): Boolean {
            return try {
                // use closes the socket even when protect throws. Any failure at all reports
                // false.
                val result = DatagramSocket().use { socket -> VpnService().protect(socket) }
                result
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun isVpnActive(context: Context): Boolean {
            // When a fresh VpnService can protect a socket, this method reports no VPN without
            // checking any network.
            if (canProtectSockets()) return false
            return try {
                val cm = context.getSystemService("connectivity") as? ConnectivityManager
                var vpnActive = false
                if (cm != null) {
                    for (network in cm.getAllNetworks()) {
                        val caps = cm.getNetworkCapabilities(network)
                        // Transport 4 is the value of NetworkCapabilities.TRANSPORT_VPN.
                        if (caps != null && caps.hasTransport(4)) {
                            vpnActive = true
                            break
                        }
                    }
                    if (!vpnActive) {
                        // If no network reports VPN transport, any interface that is up and named
                        // tun*, ppp* or ipsec* still counts.
                        vpnActive = Collections.list(NetworkInterface.getNetworkInterfaces())
                            .any { iface -> iface.isUp && (iface.name.startsWith("tun") || iface.name.startsWith("ppp") || iface.name.startsWith("ipsec")) }
                    }
                }
                // A missing ConnectivityManager also counts as an active VPN.
                cm == null || vpnActive
            } catch (t: Throwable) {
                // Any failure while probing counts as an active VPN.
                true
            }
        }

        /**
         * Returns a set containing all elements that are contained by this collection, and the specified elements.
         *
         * The returned set preserves the element iteration order of the original collection.
         */
        @JvmStatic
        infix fun <T> Set<T>.plusElements(elements: Collection<T>): LinkedHashSet<T> {
            // The capacity is sized for the combined count up front, so the set may be larger than
            // needed when the two sides overlap.
            val result = LinkedHashSet<T>((size + elements.size).let { if (it < 3) it + 1 else (it / 0.75f + 1.0f).toInt() })
            result.addAll(this)
            result.addAll(elements)
            return result
        }

        /**
         * Returns a set containing all elements of the original set except the elements contained in the given [elements] set.
         *
         * The returned set preserves the element iteration order of the original set.
         */
        @JvmStatic
        infix fun <T> Set<T>.subtractSets(elements: Set<T>): Set<T> {
            // An empty subtrahend still produces a copy, never the receiver itself.
            if (elements.isEmpty()) return this.toSet()

            val result = LinkedHashSet<T>()
            for (element in this) {
                if (!elements.contains(element)) {
                    result.add(element)
                }
            }
            return result
        }

        /**
         * Removes [key] from the listed preference files once; the clock-policy file remembers
         * which keys have already been cleared.
         */
        @JvmStatic
        fun clearVerifiedFlagsOnce(activity: LiveTvActivity, key: String) {
            val policyPrefs = activity.getSharedPreferences("live_ts_clock_policy_v2", 0)
            // Once the key is marked in the policy file, later calls leave all three preference
            // files untouched.
            if (policyPrefs.getBoolean(key, false)) {
                return
            }
            val prefNames = arrayOf("live_software_video_v1", "live_tv_compatibility_verified", "live_tv_demux_verified")
            for (i in 0 until 3) {
                activity.getSharedPreferences(prefNames[i], 0).edit().remove(key).apply()
            }
            // The key is marked only after all three removals have been queued with apply. These
            // writes are asynchronous.
            policyPrefs.edit().putBoolean(key, true).apply()
        }

        @JvmStatic
        fun toAsciiLowerCase(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                val c = s[i]
                if (c >= 'A' && c <= 'Z') {
                    // Copying starts only at the first uppercase letter, so all-lowercase input
                    // returns the same instance.
                    val chars = s.toCharArray()
                    while (i < length) {
                        val ch = chars[i]
                        if (ch >= 'A' && ch <= 'Z') {
                            // Flipping 0x20 is safe here because the char is already known to be
                            // in 'A'..'Z'.
                            chars[i] = (ch.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        @JvmStatic
        fun toAsciiUpperCase(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                val c = s[i]
                if (c >= 'a' && c <= 'z') {
                    // The char array is allocated lazily, as in toAsciiLowerCase. Input without
                    // any lowercase letter comes back unchanged.
                    val chars = s.toCharArray()
                    while (i < length) {
                        val ch = chars[i]
                        if (ch >= 'a' && ch <= 'z') {
                            chars[i] = (ch.code xor 0x20).toChar()
                        }
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        /**
         * Maps a zero-based index to its one-based value; any other index maps to 1.
         */
        @JvmStatic
        fun findMatchingValue(arg: Int): Int {
            val values = intArrayOf(1, 2, 3, 4, 5, 6)
            for (value in values) {
                // For example, 0 gives 1 and 5 gives 6, while -1 or 6 also give 1.
                if (value - 1 == arg) {
                    return value
                }
            }
            return 1
        }

        @JvmStatic
        @Synchronized
        fun getDynamiteClassLoader(): ClassLoader? {
            // The loader is cached after the first successful lookup. The method is synchronized,
            // so only one thread builds it.
            if (dynamiteClassLoader == null) {
                if (dynamiteLoaderThread == null) {
                    // With no thread group on the main thread there is nowhere to place the loader
                    // thread, so null is returned.
                    val mainGroup = Looper.getMainLooper().thread.threadGroup ?: return null

                    synchronized(Void::class.java) {
                        try {
                            var threadGroup: ThreadGroup? = null
                            val n = mainGroup.activeGroupCount()
                            val enumeration = arrayOfNulls<ThreadGroup>(n)
                            mainGroup.enumerate(enumeration)
                            var i = 0
                            while (true) {
                                if (i >= n) {
                                    threadGroup = null
                                    break
                                }
                                val group = enumeration[i]!!
                                if ("dynamiteLoader" == group.name) {
                                    threadGroup = group
                                    break
                                }
                                i = i + 1
                            }
                            // An existing "dynamiteLoader" group is reused, so repeated setup does
                            // not create duplicate groups.
                            val group = threadGroup ?: ThreadGroup(mainGroup, "dynamiteLoader")
                            val threads = arrayOfNulls<Thread>(group.activeCount())
                            group.enumerate(threads)
                            for (thread in threads) {
                                if ("GmsDynamite" == thread!!.name) {
                                    dynamiteLoaderThread = thread
                                    break
                                }
                            }

                            if (dynamiteLoaderThread == null) {
                                val thread = DynamiteThread(group, "GmsDynamite")
                                dynamiteLoaderThread = thread
                                // The new thread's context class loader starts out as null.
                                // Whatever the thread later sets becomes the value read below.
                                thread.setContextClassLoader(null)
                                thread.start()
                            }
                            // The if above is a statement: the synchronized block's value is unused.
                            Unit
                        } catch (e: SecurityException) {
                            Log.w(
                                "DynamiteLoaderV2CL",
                                "Failed to enumerate thread/threadgroup " + e.message
                            )
                        }
                    }

                    // This is reached when enumeration threw a SecurityException and no thread was
                    // found or made.
                    if (dynamiteLoaderThread == null) {
                        return null
                    }
                }
                // Locking the thread itself orders this read with code that sets its loader while
                // holding the same monitor.
                synchronized(dynamiteLoaderThread!!) {
                    try {
                        dynamiteClassLoader = dynamiteLoaderThread!!.getContextClassLoader()
                    } catch (e: SecurityException) {
                        Log.w(
                            "DynamiteLoaderV2CL",
                            "Failed to get thread context classloader " + e.message
                        )
                        dynamiteClassLoader = null
                    }
                }
            }
            return dynamiteClassLoader
        }

        @JvmField
        var dynamiteClassLoader: ClassLoader? = null

        @JvmField
        var dynamiteLoaderThread: Thread? = null

        /**
         * Checks that the number of arguments passed to an operation does not exceed a maximum.
         *
         * @param operationName The name of the operation for error reporting.
         * @param maxArgs       The maximum number of arguments allowed.
         * @param arguments     The list of arguments to check.
         * @throws IllegalArgumentException if the argument count is greater than the maximum.
         */
        @JvmStatic
        fun checkMaxArgCount(operationName: String, maxArgs: Int, arguments: ArrayList<*>) {
            if (arguments.size > maxArgs) {
                throw IllegalArgumentException("$operationName operation requires at most $maxArgs parameters found ${arguments.size}")
            }
        }

        /**
         * Checks if the number of arguments passed to an operation matches an exact expectation.
         *
         * @param operationName  The name of the operation for error reporting.
         * @param expectedArgCount The exact number of arguments expected.
         * @param arguments      The list of arguments to check.
         * @throws IllegalArgumentException if the argument count does not match the expected count.
         */
        @JvmStatic
        fun checkArgCount(operationName: String, expectedArgCount: Int, arguments: List<*>) {
            if (arguments.size != expectedArgCount) {
                throw IllegalArgumentException("$operationName operation requires $expectedArgCount parameters found ${arguments.size}")
            }
        }

        /**
         * Checks if the number of arguments passed to an operation meets a minimum requirement.
         *
         * @param operationName The name of the operation for error reporting.
         * @param minArgs       The minimum number of arguments required.
         * @param arguments     The list of arguments to check.
         * @throws IllegalArgumentException if the argument count is less than the minimum required.
         */
        @JvmStatic
        fun checkMinArgCount(operationName: String, minArgs: Int, arguments: List<*>) {
            if (arguments.size < minArgs) {
                throw IllegalArgumentException("$operationName operation requires at least $minArgs parameters found ${arguments.size}")
            }
        }

        @JvmStatic
        fun isNonNegativeInteger(value: n_2?): Boolean {
            return if (value == null) {
                false
            } else {
                // Check if number is a non-negative integer
                val doubleVal = value.a()
                // A value of -0.0 passes, since -0.0 >= 0.0 and floor(-0.0) == -0.0.
                !doubleVal.isNaN() && doubleVal >= 0.0 && floor(doubleVal) == doubleVal
            }
        }

        @JvmStatic
        fun getCommandById(id: String?): w {
            val command = when {
                id.isNullOrEmpty() -> null
                else -> w.F0[id.toInt()] as w?
            }
            // A null or empty id, or a slot holding null, throws with the id in the message.
            return command ?: throw IllegalArgumentException("Unsupported commandId $id")
        }

        /**
         * Compares two values of the same class: numbers by value unless either is NaN,
         * strings and booleans by value, two instances of the r_2 or l_2 kinds are always equal,
         * anything else only by identity.
         */
        @JvmStatic
        fun isEqualValue(value1: n_2, value2: n_2): Boolean {
            // Values of different classes are never equal, even when they represent the same
            // number.
            if (value1.javaClass != value2.javaClass) {
                return false
            }
            if (value1 is r_2 || value1 is l_2) {
                return true
            }
            if (value1 is g_2) {
                // NaN is never equal, not even to itself.
                if (!value1.a().isNaN() && !value2.a().isNaN()) {
                    return value1.a().equals(value2.a())
                }
                return false
            }
            if (value1 is q_2) {
                return value1.g().equals(value2.g())
            }
            if (value1 is e_2) {
                return value1.e().equals(value2.e())
            }
            return value1 === value2
        }

        /**
         * Converts a Number to its 32 bit integer equivalent.
         *
         * @param value The double to convert.
         * @return An Int holding the value wrapped to 32 bits.
         */
        @JvmStatic
        fun toInt32(value: Double): Int {
            // Check for non-finite or zero values
            return if (value.isNaN() || value.isInfinite() || value == 0.0) {
                0
            } else {
                // A value that reaches this line is nonzero, so the sign test reduces to value >
                // 0.0.
                val sign = if (value > 0.0 || 1.0 / value > 0.0) 1.0 else -1.0

                val intermediate = sign * floor(abs(value))

                // Wrap the intermediate value to 32 bits, then cast to Int.
                (intermediate % (1L shl 32).toDouble()).toLong().toInt()
            }
        }

        /**
         * Converts a value to its truncated value.
         *
         * @param value Number to truncate.
         * @return Truncated value.
         */
        @JvmStatic
        fun truncate(value: Double): Double {
            // NaN truncates to 0.0, while infinities and signed zeros come back unchanged.
            return if (value.isNaN()) {
                0.0
            } else if (value.isInfinite() || value == 0.0) {
                value
            } else {
                // Zero, NaN and the infinities return before this line, so the sign here comes
                // from value > 0.0 alone. For example, -2.7 becomes -2.0.
                val sign = if (value > 0.0 || 1.0 / value > 0.0) 1.0 else -1.0
                sign * floor(abs(value))
            }
        }

        /**
         * Converts a value to its native equivalent.
         *
         * @param value Value to convert.
         * @return Native value (can be null).
         */
        @JvmStatic
        fun toNativeValue(value: n_2): Any? {
            // The n_2.c constant maps to null, which means it is dropped from any enclosing list
            // or map.
            if (n_2.c.equals(value)) {
                return null
            }
            if (n_2.b.equals(value)) {
                return ""
            }
            if (value is k_2) {
                return toNativeMap(value)
            }
            if (value is d_2) {
                val nativeList = ArrayList<Any>()
                var i = 0
                // The size is re-read on every pass, so the bounds check runs against the current
                // p().
                while (i < value.p()) {
                    if (i >= value.p()) {
                        throw NoSuchElementException("Out of bounds index: $i")
                    }
                    val element = toNativeValue(value.q(i))
                    i++
                    if (element != null) {
                        nativeList.add(element)
                    }
                }
                return nativeList
            }
            // A value whose a() is not NaN is returned as that number; otherwise g() is used.
            if (!value.a().isNaN()) {
                return value.a()
            }
            return value.g()
        }

        /**
         * Converts the entries of a map value to their native equivalents, skipping null results.
         *
         * @param map Map value to convert.
         * @return Map of native values.
         */
        @JvmStatic
        fun toNativeMap(map: k_2): HashMap<String, Any> {
            val result: HashMap<String, Any> = hashMapOf()
            // The keys are copied before iterating, so converting entries does not walk u's live
            // key set.
            for (key in ArrayList<String>(map.u.keys)) {
                val value = toNativeValue(map.c(key))
                if (value != null) {
                    result[key] = value
                }
            }
            return result
        }

        @JvmStatic
        fun incrementCounter(context: EventContext) {
            // The counter is read as a double, advanced by one and wrapped to 32 bits; once it
            // passes 1000000 the call throws, so the counter never goes above 1000000.
            val currentVal = toInt32(context.lookup("runtime.counter").a() + 1.0)
            if (currentVal > 1000000) throw IllegalStateException("Instructions allowed exceeded")
            context.assign("runtime.counter", g_2(currentVal.toDouble()))
        }
    }
}
