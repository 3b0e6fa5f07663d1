/*
 * Writes each channel passed to accept as one row of the channels table. It reuses the caller's
 * prepared insert statement and a shared one-element counter, so ordinals keep counting across
 * calls. Each call checks field lengths and cancellation, enforces caps on channels and distinct
 * groups, resolves a group's country once and caches it in categories, then binds eleven
 * parameters and executes the insert. Every row carries the same generation value.
 */
package tv.fenreren.android.livetv;

import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import session.ParcelReader;

public final class ChannelInserter implements LeaseCallback {

    public ChannelInserter(CatalogCache database, PlaylistCancelTracker tracker, int[] counter, HashMap<String, String> categories, SQLiteStatement insertStatement, long generation) {
        this.database = database;
        this.tracker = tracker;
        this.counter = counter;
        this.categories = categories;
        this.insertStatement = insertStatement;
        this.generation = generation;
    }

    public final CatalogCache database;
    public final PlaylistCancelTracker tracker;
    /**
     * A single-element array, so the running count is shared with the caller and carries over
     * between calls.
     */
    public final int[] counter;
    public final HashMap<String, String> categories;
    public final SQLiteStatement insertStatement;
    public final long generation;

    @Override
    public final void accept(Channel channel) throws IOException {
        ParcelReader.checkLength(1024, channel.name);
        ParcelReader.checkLength(512, channel.group);
        ParcelReader.checkLength(2048, channel.key);
        tracker.throwIfCanceled();
        // The counter is checked before it is incremented, so the heap sample runs on the 1st,
        // 251st, 501st channel and so on. pendingGeneration keeps the largest used-heap figure
        // seen.
        if (counter[0] % 250 == 0) {
            Runtime runtime = Runtime.getRuntime();
            database.pendingGeneration = Math.max(database.pendingGeneration, runtime.totalMemory() - runtime.freeMemory());
        }
        // The count is raised before the check, so the 100001st channel throws after 100000 rows
        // are already inserted.
        if (++counter[0] > 100000) throw new IOException("Too many channels");
        String country = categories.get(channel.group);
        if (country == null) {
            // Only reached for a group not seen before, so at most 2048 distinct groups are
            // allowed.
            if (categories.size() >= 2048) throw new IOException("Too many categories");
            country = ChannelIndex.resolveCountry(channel.group);
            categories.put(channel.group, country);
        }
        insertStatement.clearBindings();
        insertStatement.bindLong(1, generation);
        // The counter is already incremented, so the first channel gets ordinal 0.
        insertStatement.bindLong(2, counter[0] - 1);
        String[] values = new String[]{channel.name, channel.group, channel.key, channel.url, channel.logo, country};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            ParcelReader.checkValue(value);
            insertStatement.bindString(i + 3, value);
        }
        String name = channel.name;
        List keywords = ChannelIndex.keywords;
        String normalized = Normalizer.normalize(name, Normalizer.Form.NFKC);
        // NFKC folds compatibility forms such as full-width letters to plain ones before the
        // case-insensitive PPV match.
        insertStatement.bindLong(9, normalized.toUpperCase(Locale.ROOT).contains("PPV") ? 1 : 0);
        insertStatement.bindString(10, (channel.name + " " + channel.group).toLowerCase(Locale.ROOT));
        insertStatement.bindLong(11, ChannelIndex.is24x7(channel.group) ? 1 : 0);
        insertStatement.executeInsert();
    }
}
