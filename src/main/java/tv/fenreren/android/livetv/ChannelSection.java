package tv.fenreren.android.livetv;

import java.util.AbstractList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

// Channels of a set of directory groups. Until the items are loaded the list
// reports one placeholder row, or none when there are no groups.
public final class ChannelSection extends AbstractList<Channel> {
    public final CategoryGroups directory;
    public final boolean filtered;
    public final LinkedHashMap<String, String> groups;
    public volatile List<Channel> items;
    public boolean refreshing;

    public ChannelSection(CategoryGroups directory, Map<String, String> groups, boolean filtered) {
        this.directory = directory;
        this.groups = new LinkedHashMap<>(groups);
        this.filtered = filtered;
    }

    public final String cacheKey() {
        // Sorting the group ids makes the key independent of insertion order, so the same set of
        // groups always maps to the same cached section.
        TreeSet<String> keys = new TreeSet<>(groups.keySet());
        return CatalogCache.sha256Hex(keys + ":" + filtered);
    }

    @Override
    public final Channel get(int index) {
        // items is read once into a local so a concurrent assignment cannot change it between the
        // null check and the lookup.
        List<Channel> all = items;
        if (all == null) throw new IllegalStateException("Section not loaded");
        return all.get(index);
    }

    @Override
    public final int size() {
        List<Channel> all = items;
        // An unloaded section with groups reports one row so a placeholder can be shown; get()
        // still throws until items is set.
        return all == null ? (groups.isEmpty() ? 0 : 1) : all.size();
    }
}
