// Stand-in under the caller's name (SortComparator kind 25; LIBRARY-MAP.md: q5.a_2 = Crashlytics
// CrashlyticsReportPersistence, whose member the caller reads as f). No caller edited. Only the
// event-file naming that comparator relies on.
package q5;

import java.util.Locale;

public final class a_2 {
    /** Event files are "event" + a zero-padded 10-digit counter, optionally followed by "_" + a suffix. */
    public static final String EVENT_FILE_PREFIX = "event";
    public static final int EVENT_COUNTER_WIDTH = 10;
    /** Length of the part SortComparator compares: prefix and counter, so suffixes don't matter. */
    public static final int f = EVENT_FILE_PREFIX.length() + EVENT_COUNTER_WIDTH;

    private a_2() {
    }

    /** The file name of the n-th event, e.g. eventFileName(7, "_") is "event0000000007_". */
    public static String eventFileName(int counter, String suffix) {
        return EVENT_FILE_PREFIX + String.format(Locale.US, "%0" + EVENT_COUNTER_WIDTH + "d", counter)
                + (suffix == null ? "" : suffix);
    }
}
