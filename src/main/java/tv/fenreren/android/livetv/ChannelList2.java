/*
 * Presents the visible channels of one catalogue generation as a fixed-size list. The constructor
 * runs a single query under CatalogCache.lock. The query keeps only rows not hidden by key or
 * category that also match the extra whereClause, and it stores their ordinals in display order.
 * get then fetches full rows lazily in blocks of 64 ordinals and keeps one block cached. filter
 * and copy build new lists that rerun the query rather than narrowing this one.
 */
package tv.fenreren.android.livetv;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class ChannelList2 extends AbstractList<Channel> {

    public ChannelList2(CatalogCache database, long generation, String whereClause, String[] whereArgs) {
        this.database = database;
        this.generation = generation;
        this.whereClause = whereClause;
        this.whereArgs = whereArgs;
        synchronized (CatalogCache.lock) {
            SQLiteDatabase db = database.db;
            // whereClause is appended right after the hidden-row checks, so a non-empty clause
            // must begin with its own connective such as " AND ".
            String filtered = "generation=? AND NOT EXISTS (SELECT 1 FROM hidden_channels h WHERE h.key=channels.key) AND NOT EXISTS (SELECT 1 FROM hidden_categories g WHERE g.category=channels.grp)" + whereClause;
            String query = "SELECT ordinal FROM channels WHERE " + filtered + " ORDER BY priority,ordinal";
            // Placeholders are filled left to right: generation fills the first, then whereArgs
            // follow in order.
            String[] arguments = new String[whereArgs.length + 1];
            arguments[0] = Long.toString(generation);
            System.arraycopy(whereArgs, 0, arguments, 1, whereArgs.length);
            try (Cursor ordinals = db.rawQuery(query, arguments)) {
                this.ordinals = new int[ordinals.getCount()];
                for (int index = 0; ordinals.moveToNext(); index++) this.ordinals[index] = ordinals.getInt(0);
            }
            size = ordinals.length;
            // Held weakly, so the registry does not keep an unused list alive.
            CatalogCache.liveResults.add(new WeakReference<>(this));
        }
    }

    public final CatalogCache database;
    public final long generation;
    public final String whereClause;
    public final String[] whereArgs;
    public final int[] ordinals;
    public final int size;
    public final ArrayList<Channel> blockCache = new ArrayList<>(64);
    /**
     * -1 means no block is loaded; otherwise it holds the start position of the cached block,
     * always a multiple of 64.
     */
    public int loadedBlockStart = -1;

    public final ChannelList2 copy() {
        return new ChannelList2(database, generation, whereClause, whereArgs);
    }

    public final ChannelList2 filter(String sql, String... values) {
        // The new values go after the existing ones because their SQL is appended after the
        // existing clause, which keeps the placeholders aligned.
        String[] arguments = Arrays.copyOf(whereArgs, whereArgs.length + values.length);
        System.arraycopy(values, 0, arguments, whereArgs.length, values.length);
        return new ChannelList2(database, generation, whereClause + sql, arguments);
    }

    public final Channel findChannel(String key, String name, String category) {
        // Matches either key and name together, or name and category together. The ORDER BY puts a
        // key match first, and LIMIT 1 returns only the best row, or null when none match.
        try (Cursor cursor = database.db.rawQuery("SELECT name,grp,key,url,logo FROM channels WHERE generation=? AND NOT EXISTS (SELECT 1 FROM hidden_channels h WHERE h.key=channels.key) AND NOT EXISTS (SELECT 1 FROM hidden_categories g WHERE g.category=channels.grp) AND ((key=? AND name=?) OR (name=? AND grp=?)) ORDER BY CASE WHEN key=? THEN 0 ELSE 1 END LIMIT 1", new String[]{Long.toString(generation), key, name, name, category, key})) {
            return cursor.moveToFirst() ? CatalogCache.readChannel(cursor) : null;
        }
    }

    /** Returns the first position of a channel with the given key, or -1. */
    public final int indexOfKey(String key) {
        if (key == null) return -1;
        HashSet<Integer> matches = new HashSet<>();
        // Collects the ordinals of every row with this key, hidden or not. It then scans positions
        // in list order, so the earliest visible one wins.
        try (Cursor cursor = database.db.rawQuery("SELECT ordinal FROM channels WHERE generation=? AND key=?", new String[]{Long.toString(generation), key})) {
            while (cursor.moveToNext()) matches.add(cursor.getInt(0));
        }
        for (int index = 0; index < ordinals.length; index++) if (matches.contains(ordinals[index])) return index;
        return -1;
    }

    @Override
    public final Channel get(int index) {
        synchronized (this) {
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException();
            // Rounds the index down to a block start; for example, index 130 gives block 128 and
            // offset 2.
            int block = index / 64 * 64;
            if (block != loadedBlockStart) {
                blockCache.clear();
                StringBuilder ordinals = new StringBuilder();
                // The last block can be short: with size 150, block 128 loads positions 128 to
                // 149.
                for (int next = block; next < Math.min(size, block + 64); next++) {
                    if (ordinals.length() > 0) ordinals.append(',');
                    ordinals.append(this.ordinals[next]);
                }
                // Uses the same ORDER BY as the constructor, so rows come back in the order of the
                // ordinals array and offsets line up.
                try (Cursor cursor = database.db.rawQuery("SELECT name,grp,key,url,logo FROM channels WHERE generation=? AND ordinal IN (" + ordinals + ") ORDER BY priority,ordinal", new String[]{Long.toString(generation)})) {
                    while (cursor.moveToNext()) blockCache.add(CatalogCache.readChannel(cursor));
                }
                loadedBlockStart = block;
            }
            int offset = index - block;
            // If the query returned fewer rows than the ordinals asked for, for example after this
            // generation's rows were removed from the table, the offset has no row to return.
            if (offset >= blockCache.size()) throw new IllegalStateException("Catalogue generation expired");
            return blockCache.get(offset);
        }
    }

    @Override
    public final int size() {
        return size;
    }
}
