// Stand-in under the caller's name (MultiTypeHolder.fromString, Play services measurement consent
// helper, no real name in LIBRARY-MAP.md). No caller edited.
package consent;

public final class BufferWatchdog {
    private BufferWatchdog() {
    }

    /** The ConsentSource whose code is c; UNINITIALIZED for any other character. */
    public static ConsentSource parse(char c) {
        for (ConsentSource source : ConsentSource.values()) {
            if (source.code == c) {
                return source;
            }
        }
        return ConsentSource.UNINITIALIZED;
    }
}
