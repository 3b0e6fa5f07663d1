package app.playback;

import java.util.Map;
import java.util.function.Predicate;

// Kind 0 matches loaded history entries that were removed or suppressed while loading; kind 1 matches nothing.
public final class EntryPredicate implements Predicate { public final int kind;
public EntryPredicate() { kind = 1; }
public EntryPredicate(WatchHistory ignored) { kind = 0; }
@Override public boolean test(Object argument) {
// Drops loaded entries that the user removed or suppressed before loading finished, so stored data
// cannot bring them back.
if (kind == 0) { Map.Entry entry = (Map.Entry) argument; return WatchHistory.pendingRemovals.contains(entry.getKey())
|| WatchHistory.suppressed.contains(WatchHistory.itemKey(((HistoryEntry) entry.getValue()).item));
} String key = (String) argument; return false; }
}
