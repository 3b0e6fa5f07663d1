package media;

/**
 * The kind of a catalogue title: a film or a series. Stored by name, e.g. "MOVIE" in the watch
 * history, and sent to the catalogue as "movie" or "series".
 */
public enum ContentKind {
    MOVIE,
    TV
}
