package app.datastore

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Invokes [editTransform] on a copy of [preferences], then marks the returned
 * preferences as frozen and returns them.
 *
 * The result of [editTransform] must be a [MutablePreferences].
 */
// freeze() is internal to DataStore; this copy of Preferences.edit reaches it anyway.
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
suspend fun clonePreferencesThen(
    preferences: MutablePreferences,
    editTransform: suspend (MutablePreferences) -> Any?,
): MutablePreferences {
    // Any other return type fails here with a ClassCastException.
    val tmp = editTransform(preferences.toMutablePreferences()) as MutablePreferences
    // Freezing happens after the transform so edits made inside it still apply.
    tmp.freeze()
    return tmp
}

/**
 * Copies [preferences] into a new, unfrozen [MutablePreferences], invokes
 * [read] on the copy and returns the copy. The caller's preferences are
 * left untouched.
 */
suspend fun readPreferencesThen(
    preferences: MutablePreferences,
    read: suspend (MutablePreferences) -> Unit,
): MutablePreferences {
    // The copy is built from a new map, so changes made by read never reach the caller's
    // preferences.
    val tmp = preferences.toMutablePreferences()
    read(tmp)
    return tmp
}
