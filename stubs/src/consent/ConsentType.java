// Stand-in under the caller's name (MultiTypeHolder kind 27, Play services measurement consent enums,
// no real name in LIBRARY-MAP.md). No caller edited.
package consent;

/** The consent kinds a consent string covers, in their order in it. */
public enum ConsentType {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION
}
