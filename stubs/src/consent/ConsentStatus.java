// Stand-in under the caller's name (MultiTypeHolder kind 27, Play services measurement consent enums,
// no real name in LIBRARY-MAP.md). No caller edited. The one-character codes are this stand-in's own.
package consent;

/** Where a consent value came from; code is its character in the serialized consent string. */
public enum ConsentStatus {
    UNSET('-'),
    MANIFEST('1'),
    API('2'),
    TCF('3'),
    INITIALIZATION('4');

    public final char code;

    ConsentStatus(char code) {
        this.code = code;
    }
}
