/*
 * Keeps a SQLite cache of channel playlists, where each save writes a new "generation" of rows
 * into the channels table. That generation is then referenced either by the single-row catalog
 * table (a full catalog, countryCode null) or by a sections row keyed by country code. The
 * constructor opens one process-wide database under the static lock and creates or migrates the
 * schema. storeCatalog fills a new generation in one transaction through ChannelInserter, and
 * deleteStaleGenerations then drops rows that are referenced by neither table, the pinned
 * generation nor any still-reachable ChannelList2 in liveResults. The load methods turn a stored
 * generation back into a ChannelList2 copy after source-hash and age checks, and loadCatalog
 * imports the legacy gzip file once when no catalog row exists. Hidden keys and categories live in
 * their own tables and are excluded by findRecentChannel.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import legacy.LegacyChannelSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class CatalogCache {

	/**
	 * The CHECK(id=1) on the catalog table means this query matches at most one row.
	 */
	private static final String CATALOG_QUERY = "SELECT generation,count FROM catalog WHERE id=1";

	public final File legacyCacheFile;

	public final SQLiteDatabase db;

	public volatile long pendingGeneration;

	/**
	 * Static, so it is shared by every instance; deleteStaleGenerations keeps this generation even
	 * when no table references it.
	 */
	public static volatile long pinnedGeneration;

	/**
	 * Opened by the first constructor and reused by every later instance; it is assigned only
	 * while holding lock.
	 */
	public static SQLiteDatabase database;

	/**
	 * Serialises opening the database, storeCatalog and replaceHidden across all instances.
	 */
	public static final Object lock = new Object();

	/**
	 * deleteStaleGenerations keeps the generations of results still reachable here and prunes
	 * cleared references as it iterates.
	 */
	public static final ArrayList<WeakReference<ChannelList2>> liveResults = new ArrayList<WeakReference<ChannelList2>>();

	public CatalogCache(Context context) {
		legacyCacheFile = new File(context.getFilesDir(), "live-tv-catalog-v1.gz");
		synchronized (lock) {
			// Only the first construction creates and migrates the schema; later instances just
			// take the shared handle.
			if (database == null) {
				File directory = context.getNoBackupFilesDir();
				directory.mkdirs();
				SQLiteDatabase openedDatabase =
						database =
								SQLiteDatabase.openOrCreateDatabase(new File(directory, "live-tv-catalog-v2.db"),
										new AutoConfiguredFactory());
				// If any schema step throws, the handle is closed and the static reset, so the
				// next constructor retries instead of reusing a half-built database.
				try {
					openedDatabase.enableWriteAheadLogging();
					database.setMaximumSize(256L * 1024L * 1024L);
					database.execSQL(
							"CREATE TABLE IF NOT EXISTS channels (generation INTEGER, ordinal INTEGER, name TEXT, grp TEXT, key TEXT, url TEXT, logo TEXT, country TEXT, ppv INTEGER, search TEXT)");
					database.execSQL("CREATE TABLE IF NOT EXISTS hidden_channels (key TEXT PRIMARY KEY)");
					database
							.execSQL("CREATE TABLE IF NOT EXISTS hidden_categories (category TEXT PRIMARY KEY)");
					boolean priority = false;
					Cursor columns = database.rawQuery("PRAGMA table_info(channels)", null);
					try {
						while (columns.moveToNext()) {
							if ("priority".equals(columns.getString(1))) {
								priority = true;
							}
						}
					} finally {
						if (columns != null) {
							columns.close();
						}
					}
					// Older databases lack the priority column; add it and rank 24/7 groups first.
					if (!priority) {
						database.beginTransaction();
						try {
							database.execSQL(
									"ALTER TABLE channels ADD COLUMN priority INTEGER NOT NULL DEFAULT 0");
							database.execSQL(
									"UPDATE channels SET priority=1 WHERE instr(grp,'24/7')>0");
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
					}
					database.execSQL(
							"CREATE INDEX IF NOT EXISTS channel_priority ON channels(generation,priority,ordinal)");
					database.execSQL(
							"CREATE INDEX IF NOT EXISTS channel_ordinal ON channels(generation,ordinal)");
					database.execSQL(
							"CREATE INDEX IF NOT EXISTS country_priority ON channels(generation,country,priority,ordinal)");
					database.execSQL(
							"CREATE INDEX IF NOT EXISTS category_priority ON channels(generation,country,grp,priority,ordinal)");
					// These index names are removed on every open; DROP INDEX IF EXISTS makes this
					// a no-op once they are gone.
					database.execSQL("DROP INDEX IF EXISTS channel_page");
					database.execSQL("DROP INDEX IF EXISTS country_page");
					database.execSQL("DROP INDEX IF EXISTS ppv_page");
					database.execSQL(
							"CREATE INDEX IF NOT EXISTS ppv_priority ON channels(generation,ppv,priority,ordinal)");
					database.execSQL("CREATE INDEX IF NOT EXISTS channel_key ON channels(generation,key)");
					database.execSQL("DROP INDEX IF EXISTS channel_order");
					database.execSQL(
							"CREATE TABLE IF NOT EXISTS sections (key TEXT PRIMARY KEY, generation INTEGER, source TEXT, saved INTEGER, count INTEGER)");
					database.execSQL(
							"CREATE TABLE IF NOT EXISTS catalog (id INTEGER PRIMARY KEY CHECK(id=1), generation INTEGER, source TEXT, saved INTEGER, count INTEGER)");
				} catch (RuntimeException exception) {
					database.close();
					database = null;
					throw exception;
				}
			}
			db = database;
		}
	}

	/**
	 * Expects the columns in the order name, grp, key, url, logo, as selected by
	 * findRecentChannel.
	 */
	public static Channel readChannel(Cursor cursor) {
		return new Channel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4));
	}

	/**
	 * Sources are stored and compared only as this lowercase hex digest of 64 characters; the &
	 * 255 stops sign extension, so byte -1 becomes "ff" and byte 10 becomes "0a".
	 */
	public static String sha256Hex(String input) {
		try {
			byte[] digest = MessageDigest.getInstance(
					"SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder result = new StringBuilder();
			for (byte byteValue : digest) {
				result.append(String.format(
						Locale.ROOT,
						"%02x",
						byteValue & 255));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException exception) {
			// Every Java platform must provide SHA-256, so this branch is treated as impossible.
			throw new AssertionError(exception);
		}
	}

	/**
	 * Returns 0 when no catalog row has been saved yet.
	 */
	public final long catalogSavedTime() {
		Cursor cursor = db.rawQuery("SELECT saved FROM catalog WHERE id=1", null);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		} finally {
			cursor.close();
		}
	}

	// Looks the channel up only in sections saved during the last six hours.
	public final Channel findRecentChannel(String source, String key, String name, String group) {
		String[] args = new String[6];
		long now = System.currentTimeMillis();
		args[0] = sha256Hex(source);
		// The window is [now-6h, now], so a section whose saved time lies in the future is
		// excluded as well.
		String from = "" + (now - 21600000L);
		String to = "" + now;
		args[1] = from;
		args[2] = to;
		args[3] = name;
		args[4] = group;
		args[5] = key;
		// The newest matching section wins; the result is null when nothing matches or when the
		// channel's key or group is hidden.
		Cursor cursor =
				db.rawQuery("SELECT ch.name,ch.grp,ch.key,ch.url,ch.logo FROM channels ch JOIN sections s ON s.generation=ch.generation WHERE s.source=? AND s.saved BETWEEN ? AND ? AND ch.name=? AND ch.grp=? AND ch.key=? AND NOT EXISTS (SELECT 1 FROM hidden_channels h WHERE h.key=ch.key) AND NOT EXISTS (SELECT 1 FROM hidden_categories g WHERE g.category=ch.grp) ORDER BY s.saved DESC LIMIT 1",
						args);
		try {
			return cursor.moveToFirst() ? readChannel(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public final List<Channel> loadCatalog() {
		Cursor cursor = db.rawQuery(CATALOG_QUERY, null);
		try {
			// A stored catalog row takes precedence, so the legacy file is read only when none
			// exists.
			if (cursor.moveToFirst()) {
				return new ChannelList2(this,
						cursor.getLong(0),
						"",
						new String[0]).copy();
			}
		} finally {
			cursor.close();
		}
		File file = legacyCacheFile;
		if (file.isFile()) {
			try {
				FileInputStream input =
						new FileInputStream(file);
				try {
					GZIPInputStream gzip =
							new GZIPInputStream(input);
					BufferedInputStream buffered =
							new BufferedInputStream(gzip);
					DataInputStream data = new DataInputStream(buffered);
					try {
						// Any failure, including these header and count checks, is swallowed below
						// and yields an empty list, leaving the file in place.
						if (data.readInt() != 1346782001) {
							throw new IOException("Old cache format");
						}
						int count = data.readInt();
						if (count < 1 || count > 100000) {
							throw new IOException("Old cache count");
						}
						// The import is stored as a full catalog under the hash of an empty
						// source, so loadCatalogIfFresh with a real source will not match it.
						ChannelList2 result =
								storeCatalog("", new PlaylistCancelTracker(), new LegacyChannelSource(count, data), null);
						// The file is deleted only after storeCatalog succeeds, so a failed import
						// is retried on the next call.
						file.delete();
						return result;
					} finally {
						data.close();
					}
				} finally {
					input.close();
				}
			} catch (Exception ignored) {
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Freshness requires that saved is not in the future and that its age is below maxAgeMillis;
	 * with maxAgeMillis 3600000, a section saved 30 minutes ago is returned and one saved 2 hours
	 * ago gives null.
	 */
	public final ChannelList2 loadSection(long maxAgeMillis, String source, String key) {
		Cursor cursor =
				db.rawQuery("SELECT generation,count,saved FROM sections WHERE source=? AND key=?",
						new String[] { sha256Hex(source), key });
		try {
			if (cursor.moveToFirst()) {
				long saved = cursor.getLong(2);
				if (System.currentTimeMillis() >= saved && System.currentTimeMillis() - saved < maxAgeMillis) {
					return new ChannelList2(this,
							cursor.getLong(0),
							"",
							new String[0]).copy();
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Same rule as loadSection, but with a fixed 300000 ms (five minute) window and a source hash
	 * that must match.
	 */
	public final ChannelList2 loadCatalogIfFresh(String source) {
		Cursor cursor =
				db.rawQuery("SELECT generation,count,source,saved FROM catalog WHERE id=1", null);
		try {
			if (cursor.moveToFirst() && sha256Hex(source).equals(cursor.getString(2))) {
				long saved = cursor.getLong(3);
				if (System.currentTimeMillis() >= saved && System.currentTimeMillis() - saved < 300000L) {
					return new ChannelList2(this,
							cursor.getLong(0),
							"",
							new String[0]).copy();
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public final ChannelList2 storeCatalog(String source, PlaylistCancelTracker cancelTracker,
			UrlLoader loader, String countryCode)
					throws IOException, InterruptedException, URISyntaxException {
		synchronized (lock) {
			// The new generation is always newer than any generation already stored.
			long generation = System.currentTimeMillis();
			Cursor cursor =
					db.rawQuery("SELECT max(generation) FROM (SELECT generation FROM channels UNION ALL SELECT generation FROM sections UNION ALL SELECT generation FROM catalog)", null);
			try {
				if (cursor.moveToFirst()) {
					// If the clock reads 1000 but the largest stored generation is 1500, the new
					// generation is 1501, so a clock set back cannot reuse a number.
					generation = Math.max(generation, cursor.getLong(0) + 1L);
				}
			} finally {
				cursor.close();
			}
			// A one-element array lets ChannelInserter update the count that is read after load
			// returns.
			int[] producedCount = new int[1];
			pendingGeneration = 0L;
			HashMap<String, String> ghostLogos = new HashMap<String, String>();
			// Any exception before setTransactionSuccessful, including a cancellation or an empty
			// catalogue, rolls back every inserted row.
			db.beginTransaction();
			try {
				SQLiteStatement insert =
						db.compileStatement("INSERT INTO channels (generation,ordinal,name,grp,key,url,logo,country,ppv,search,priority) VALUES(?,?,?,?,?,?,?,?,?,?,?)");
				try {
					loader.load(new ChannelInserter(this,
							cancelTracker, producedCount, ghostLogos, insert, generation));
					cancelTracker.checkCancelled();
					// A section may come back empty, but a full catalog with no channels is
					// rejected.
					if (producedCount[0] == 0 && countryCode == null) {
						throw new IOException("Empty catalogue");
					}
					if (countryCode == null) {
						db.execSQL("INSERT OR REPLACE INTO catalog VALUES(1,?,?,?,?)",
								new Object[] { generation,
										sha256Hex(source),
										System.currentTimeMillis(),
										producedCount[0] });
					} else {
						// Section ordinals are rewritten as 0, 1, 2… in order of group and name
						// (both case-insensitive), then key; for example group "Movies" sorts
						// before "news".
						Cursor assignCursor =
								db.rawQuery("SELECT rowid FROM channels WHERE generation=? ORDER BY grp COLLATE NOCASE,name COLLATE NOCASE,key",
										new String[] { generation + "" });
						try {
							SQLiteStatement assign =
									db.compileStatement("UPDATE channels SET ordinal=? WHERE rowid=?");
							try {
								int order = 0;
								for (; assignCursor.moveToNext(); ++order) {
									assign.bindLong(1, order);
									assign.bindLong(2,
											assignCursor.getLong(0));
									assign.executeUpdateDelete();
								}
							} finally {
								assign.close();
							}
						} finally {
							assignCursor.close();
						}
						// Sections saved from any other source are dropped, so all remaining
						// sections share one source.
						db.execSQL("DELETE FROM sections WHERE source!=?",
								new Object[] { sha256Hex(source) });
						// The key is the primary key, so saving a country again replaces its row
						// and leaves the old generation unreferenced for deletion.
						db.execSQL("INSERT OR REPLACE INTO sections VALUES(?,?,?,?,?)",
								new Object[] { countryCode,
										generation,
										sha256Hex(source),
										System.currentTimeMillis(),
										producedCount[0] });
						// Keep only the 16 most recently saved sections.
						db.execSQL("DELETE FROM sections WHERE key NOT IN (SELECT key FROM sections ORDER BY saved DESC LIMIT 16)");
					}
					// Runs after the new references are written, so the replaced generations
					// become deletable while the new one stays protected by catalog or sections.
					deleteStaleGenerations();
					db.setTransactionSuccessful();
				} finally {
					insert.close();
				}
			} finally {
				db.endTransaction();
			}
			return new ChannelList2(this, generation, "", new String[0]).copy();
		}
	}

	public final void deleteStaleGenerations() {
		HashSet<Long> active = new HashSet<Long>();
		// pinnedGeneration is always added, so the NOT IN list below is never empty.
		active.add(pinnedGeneration);
		for (Iterator<WeakReference<ChannelList2>> iterator = liveResults.iterator(); iterator.hasNext();) {
			ChannelList2 result = iterator.next()
					.get();
			if (result == null) {
				iterator.remove();
			} else {
				active.add(result.generation);
			}
		}
		StringBuilder keep = new StringBuilder();
		for (long generation : active) {
			if (keep.length() > 0) {
				keep.append(',');
			}
			keep.append(generation);
		}
		// Rows survive if their generation is referenced by catalog, by sections or by the
		// in-memory set.
		db.execSQL("DELETE FROM channels WHERE generation NOT IN (SELECT generation FROM catalog UNION SELECT generation FROM sections) AND generation NOT IN ("
				+ keep + ")");
	}

	/**
	 * Replaces both hidden sets as a whole inside one transaction, so readers never see a
	 * half-written set.
	 */
	public final void replaceHidden(HashSet<String> channelKeys, HashSet<String> categories) {
		synchronized (lock) {
			db.beginTransaction();
			try {
				db.delete("hidden_channels", null, null);
				db.delete("hidden_categories", null, null);
				SQLiteStatement hiddenChannel =
						db.compileStatement("INSERT OR IGNORE INTO hidden_channels(key) VALUES(?)");
				try {
					for (String key : channelKeys) {
						// The compiled statement is reused for each value, so its bindings are
						// cleared before each insert.
						hiddenChannel.clearBindings();
						hiddenChannel.bindString(1, key);
						hiddenChannel.executeInsert();
					}
				} finally {
					hiddenChannel.close();
				}
				SQLiteStatement hiddenCategory =
						db.compileStatement("INSERT OR IGNORE INTO hidden_categories(category) VALUES(?)");
				try {
					for (String category : categories) {
						hiddenCategory.clearBindings();
						hiddenCategory.bindString(1, category);
						hiddenCategory.executeInsert();
					}
				} finally {
					hiddenCategory.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * An empty query returns the input list unchanged.
	 */
	public static List<Channel> filterChannels(List<Channel> channels, String normalizedQuery) {
		if (normalizedQuery.isEmpty()) {
			return channels;
		}
		// For a ChannelList2 the match is done in SQL with instr on the search column; any other
		// list is scanned in memory against the lowercased toString() and then sorted.
		if (channels instanceof ChannelList2) {
			return ((ChannelList2) channels).filter(" AND instr(search,?)>0",
					normalizedQuery);
		}
		ArrayList<Channel> result = new ArrayList<>();
		for (Channel channel : channels) {
			if (channel.toString().toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
				result.add(channel);
			}
		}
		Collections.sort(result, ChannelIndex.comparator);
		return result;
	}
}
