// Stand-in under the caller's name (MultiTypeHolder.fromString, Play services measurement consent
// enums, no real name in LIBRARY-MAP.md). No caller edited. The codes are this stand-in's own.
package consent;

/** The source of a stored consent setting, read back from its one-character code. */
public enum ConsentSource {
    UNINITIALIZED('0'),
    MANIFEST('1'),
    API('2'),
    TCF('3'),
    REMOTE_DEFAULT('4'),
    REMOTE_DELEGATION('5'),
    FAILSAFE('6');

    public final char code;

    ConsentSource(char code) {
        this.code = code;
    }
}
