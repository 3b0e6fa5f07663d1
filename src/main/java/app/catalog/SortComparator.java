/*
 * Sorts many unrelated kinds of value through one compare method that switches on the mode fixed
 * at construction. Each mode casts both arguments to its own type, so giving a mode objects of
 * another type throws ClassCastException. Modes that put rhs before lhs sort in descending order.
 * Modes 7 through 14 always throw UnsupportedOperationException, and any mode below 0 or above 28
 * falls through to the default string ordering.
 */
package app.catalog;

import androidx.media3.common.Format;


import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import org.json.JSONObject;

import t2.RankedEntry;

import com.google.common.collect.ComparisonChain;

import tv.fenreren.android.livetv.ChannelIndex;
import tv.fenreren.android.livetv.Channel;
import tv.fenreren.android.sports.SportsActivity;

/**
 * Comparator whose ordering is chosen by the mode given at construction.
 */
public final class SortComparator implements Comparator {
	/**
	 * The mode is not checked, so an unknown value silently selects the default case.
	 */
	public SortComparator(int mode) {
		this.mode = mode;
	}

	/**
	 * The activity is never read; this is the same as new SortComparator(19).
	 */
	public SortComparator(SportsActivity activity) {
		this.mode = 19;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final int compare(Object lhs, Object rhs) {
		return switch (this.mode) {
			case 0 -> {
				var first = (media.Episode) lhs;
				var second = (media.Episode) rhs;
				// Orders by season, then by episode number, so season 1 episode 10 comes before
				// season 2 episode 1.
				yield first.season != second.season
					? Integer.compare(first.season, second.season)
					: Integer.compare(first.number, second.number);
			}
			// Most recently modified file first.
			case 1 -> Long.compare(((File) rhs).lastModified(), ((File) lhs).lastModified());
			case 2 -> {
				// Critical files sort after the others, oldest first.
				var critical = Boolean.compare(((File) lhs).getName().endsWith(".critical.json"),
					((File) rhs).getName().endsWith(".critical.json"));
				yield (critical == 0) ? Long.compare(((File) lhs).lastModified(), ((File) rhs).lastModified()) : critical;
			}
			case 3 -> {
				// Critical files sort before the others, newest first.
				var critical = Boolean.compare(((File) rhs).getName().endsWith(".critical.json"),
					((File) lhs).getName().endsWith(".critical.json"));
				yield (critical == 0) ? Long.compare(((File) rhs).lastModified(), ((File) lhs).lastModified()) : critical;
			}
			// Latest source start time first.
			case 4 -> Long.compare(((app.bootstrap.MediaInfo) rhs).source.startTimeMs, ((app.bootstrap.MediaInfo) lhs).source.startTimeMs);
			// Highest bitrate first; Format.NO_VALUE is -1, so formats with no known bitrate go
			// last.
			case 5 -> ((Format) rhs).bitrate - ((Format) lhs).bitrate;
			case 6 -> {
				// -1 sorts before every other value.
				var isNull0 = ((Integer) lhs) == -1;
				var isNull1 = ((Integer) rhs) == -1;

				if (isNull0) yield isNull1 ? 0 : -1;
				yield isNull1 ? 1 : ((Integer) lhs) - ((Integer) rhs);
			}
			// Kinds 7 to 14 (11 and 12 are used only by 8) compare Media3 DefaultTrackSelector and
			// SlidingPercentile internals; the app never constructs these kinds.
			// Reads element 0 of each list, so an empty list throws.
			case 7 -> throw new UnsupportedOperationException("library internal: DefaultTrackSelector.ImageTrackInfo is not public in Media3 1.8.0");
			case 8 -> {
				throw new UnsupportedOperationException("library internal: DefaultTrackSelector.VideoTrackInfo is not public in Media3 1.8.0");
			}
			case 9 -> throw new UnsupportedOperationException("library internal: DefaultTrackSelector.AudioTrackInfo is not public in Media3 1.8.0");
			case 10 -> throw new UnsupportedOperationException("library internal: DefaultTrackSelector.TextTrackInfo is not public in Media3 1.8.0");
			case 11 -> throw new UnsupportedOperationException("library internal: DefaultTrackSelector.VideoTrackInfo is not public in Media3 1.8.0");
			case 12 -> {
				throw new UnsupportedOperationException("library internal: DefaultTrackSelector.VideoTrackInfo is not public in Media3 1.8.0");
			}
			case 13 -> throw new UnsupportedOperationException("library internal: SlidingPercentile.Sample is not public in Media3 1.8.0");
			case 14 -> throw new UnsupportedOperationException("library internal: SlidingPercentile.Sample is not public in Media3 1.8.0");
			// Highest rank first.
			case 15 -> Integer.compare(((h2.RankedItem) rhs).rank, ((h2.RankedItem) lhs).rank);
			// Most recently updated entry first.
			case 16 -> Long.compare(((app.playback.HistoryEntry) rhs).updatedTime, ((app.playback.HistoryEntry) lhs).updatedTime);
			case 17 -> Long.compare(((File) rhs).lastModified(), ((File) lhs).lastModified());
			// Case-sensitive natural order of the attribute keys.
			case 18 -> ((CrashlyticsReport.CustomAttribute) lhs).getKey().compareTo(((CrashlyticsReport.CustomAttribute) rhs).getKey());
			case 19 -> {
				// Live events first, then upcoming ones, then the rest; ties by start time.
				var status0 = ((JSONObject) lhs).optString("status");
				var rank0 = status0.equals("live") ? 0 : status0.equals("upcoming") ? 1 : 2;
				var status1 = ((JSONObject) rhs).optString("status");
				var rank1 = status1.equals("live") ? 0 : status1.equals("upcoming") ? 1 : 2;
				var cmp = rank0 - rank1;
				yield (cmp == 0) ? Long.compare(((JSONObject) lhs).optLong("start"), ((JSONObject) rhs).optLong("start")) : cmp;
			}
			case 20 -> {
				var a = (byte[]) lhs;
				var b = (byte[]) rhs;

				// Length decides first, so {1, 2} sorts before {0, 0, 0}; equal lengths compare
				// signed bytes, so (byte) 0xFF, which is -1, sorts before 1.
				if (a.length != b.length)
					yield a.length - b.length;

				for (int i = 0; i < a.length; i++) {
					if (a[i] != b[i])
						yield a[i] - b[i];
				}

				yield 0;
			}
			case 21 -> {
				// Lowest priority first, then names in natural order.
				var cmp0 = Integer.compare(((q0.PriorityItem) lhs).priority, ((q0.PriorityItem) rhs).priority);
				yield (cmp0 == 0) ? ((q0.PriorityItem) lhs).name.compareTo(((q0.PriorityItem) rhs).name) : cmp0;
			}
			case 22 -> Integer.compare(((p2.OrderedItem) lhs).info.order, ((p2.OrderedItem) rhs).info.order);
			case 23 -> Long.compare(((p2.TimedItem) lhs).timestamp, ((p2.TimedItem) rhs).timestamp);
			// File names in reverse lexicographic order.
			case 24 -> ((File) rhs).getName().compareTo(((File) lhs).getName());
			case 25 -> {
				var prefixLength = q5.a_2.f;
				// Only the first prefixLength characters count, so names sharing that prefix
				// compare equal; a shorter name makes substring throw
				// StringIndexOutOfBoundsException.
				var name0 = ((File) lhs).getName().substring(0, prefixLength);
				var name1 = ((File) rhs).getName().substring(0, prefixLength);
				yield name0.compareTo(name1);
			}
			case 26 -> {
				var a = (RankedEntry) lhs;
				var b = (RankedEntry) rhs;

				// Highest count first, then name and tag ascending.
				var cmp1 = Integer.compare(b.count, a.count);
				if (cmp1 != 0) yield cmp1;
				cmp1 = a.name.compareTo(b.name);
				if (cmp1 != 0) yield cmp1;

				yield a.tag.compareTo(b.tag);
			}
			case 27 -> {
				var a = (RankedEntry) lhs;
				var b = (RankedEntry) rhs;

				// Highest priority first; name and tag then run descending because b is compared
				// with a.
				var cmp1 = Integer.compare(b.priority, a.priority);
				if (cmp1 != 0) yield cmp1;
				cmp1 = b.name.compareTo(a.name);
				if (cmp1 != 0) yield cmp1;

				yield b.tag.compareTo(a.tag);
			}
			case 28 -> {
				// Names compare case-insensitively, so "bbc" and "BBC" tie and the group decides.
				var cmp2 = ((Channel) lhs).name.compareToIgnoreCase(((Channel) rhs).name);
				yield (cmp2 == 0) ? ((Channel) lhs).group.compareToIgnoreCase(((Channel) rhs).group) : cmp2;
			}
            default -> {
                var val0 = ChannelIndex.is24x7((String) lhs);
                var val1 = ChannelIndex.is24x7((String) rhs);

                // Boolean.compare puts strings for which is24x7 is false before those for which it
                // is true; ties fall back to case-sensitive natural order.
                var primary = Boolean.compare(val0, val1);

                yield (primary == 0) ? ((String) lhs).compareTo((String) rhs) : primary;
            }
            
		};
	}

	public final int mode;
}
