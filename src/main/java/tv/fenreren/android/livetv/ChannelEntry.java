/*
 * Immutable holder that pairs an int type, a display name, a url string and an arbitrary channel
 * object.
 */
package tv.fenreren.android.livetv;

public final class ChannelEntry {
    public final int type;
    public final String name;
    public final String url;
    public final Object channel;

    /**
     * The arguments come in the order type, channel, name, url, which is not the order the fields
     * are declared in.
     */
    public ChannelEntry(int i, Object obj, String str, String str2) {
        this.type = i;
        this.name = str;
        this.url = str2;
        this.channel = obj;
    }
}
