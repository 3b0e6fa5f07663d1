/*
 * Exposes a list of Channel objects as a read-only List of ChannelEntry views without copying it.
 * Each get builds a fresh entry, so entries are never cached and the size always tracks the
 * backing list.
 */
package tv.fenreren.android.livetv;

import java.util.AbstractList;
import java.util.List;

public final class ChannelList extends AbstractList {
    public final List<Channel> channels;

    public ChannelList(List<Channel> list) {
        this.channels = list;
    }

    @Override // java.util.AbstractList, java.util.List
    public final Object get(int i) {
        Channel channel = this.channels.get(i);
        // The entry has type 3 and the channel itself, and it carries the cleaned group name in
        // the url position.
        return new ChannelEntry(3, (Object) channel, channel.name, ChannelIndex.cleanGroupName(channel.group));
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.List
    public final int size() {
        return this.channels.size();
    }
}
