package tv.fenreren.android.livetv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Xtream category directory of one playlist: the playlist URL ({@code name}), the time it was
 * saved ({@code version}, ms) and the category id to label map ({@code channels}) in provider order.
 */
public final class CategoryGroups {
    public final String name;
    public final long version;
    public final LinkedHashMap<String, String> channels;

    public CategoryGroups(String source, long savedAt, LinkedHashMap<String, String> groups) {
        this.name = source;
        this.version = savedAt;
        this.channels = groups;
    }

    /**
     * The section of the categories whose label (or id) equals {@code group}, e.g. "Sports" gives
     * the section of category "12" when 12 is labelled "Sports"; an empty section when none matches.
     */
    public final ChannelSection findCategory(String group) {
        // The LinkedHashMap keeps the matches in directory order, e.g. two categories both
        // labelled "Sports" come out in provider order.
        LinkedHashMap<String, String> matches = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : channels.entrySet()) {
            // Both the label and the id are matched, so a group text that equals another
            // category's id selects that category as well.
            if (entry.getValue().equals(group) || entry.getKey().equals(group)) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        return new ChannelSection(this, matches, false);
    }
}
