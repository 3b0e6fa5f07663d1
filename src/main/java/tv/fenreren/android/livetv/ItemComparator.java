/*
 * Puts several unrelated orderings behind one Comparator, chosen by kind at construction. Each
 * case casts both arguments to its own type, so a comparator must only be used on items of the
 * type its kind expects; anything else throws ClassCastException. Kinds 0 through 5 have their own
 * cases, and any other kind compares download snapshots.
 */
package tv.fenreren.android.livetv;

import java.util.Comparator;

import org.json.JSONObject;

import media.MediaItem;
import downloads.DownloadSnapshot;
import settings.Entry;
import tv.fenreren.android.MainActivity;

public final class ItemComparator implements Comparator {
    public final int kind;

    public ItemComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Channel channel = (Channel) obj;
                Channel channel2 = (Channel) obj2;
                // Boolean.compare puts false before true, so channels for which is24x7 returns
                // false come ahead of those for which it returns true. Channels in the same group
                // compare equal.
                return Boolean.compare(ChannelIndex.is24x7(channel.name), ChannelIndex.is24x7(channel2.name));
            case 1:
                CountryGroup countryGroup = (CountryGroup) obj;
                CountryGroup countryGroup2 = (CountryGroup) obj2;
                return countryGroup.displayName.compareTo(countryGroup2.displayName);
            case 2:
                Recording recording = (Recording) obj;
                Recording recording2 = (Recording) obj2;
                // The arguments are swapped, so later start times sort first; for example, 200
                // comes before 100.
                return Long.compare(recording2.startTime, recording.startTime);
            case 3:
                JSONObject jSONObject = (JSONObject) obj;
                JSONObject jSONObject2 = (JSONObject) obj2;
                // This case is also swapped, so higher SubDownloadsCnt values come first. A
                // missing or non-numeric field reads as 0 through optLong.
                return Long.compare(jSONObject2.optLong("SubDownloadsCnt"), jSONObject.optLong("SubDownloadsCnt"));
            case 4:
                Entry entry = (Entry) obj;
                Entry entry2 = (Entry) obj2;
                return entry.key.compareTo(entry2.key);
            case 5:
                MediaItem mediaItem = (MediaItem) obj;
                return MainActivity.compareMediaItems(mediaItem, (MediaItem) obj2);
            default:
                DownloadSnapshot downloadSnapshot = (DownloadSnapshot) obj;
                DownloadSnapshot downloadSnapshot2 = (DownloadSnapshot) obj2;
                // Ascending by sortKey, with no swap.
                return Long.compare(downloadSnapshot.sortKey, downloadSnapshot2.sortKey);
        }
    }
}
