package legacy;

import java.io.DataInputStream;
import java.io.IOException;

import tv.fenreren.android.livetv.Channel;
import tv.fenreren.android.livetv.ChannelInserter;
import tv.fenreren.android.livetv.UrlLoader;

/**
 * Feeds the channels of the old gzip channel cache to the inserter (CatalogCache imports the file
 * once, after checking its magic number and the record count). Each of the count records holds
 * five modified-UTF-8 strings in the order of Channel's constructor: name, group, key, url, logo
 * (empty strings allowed). A short or corrupt file throws IOException, and the import is dropped.
 */
public final class LegacyChannelSource implements UrlLoader {
    public final int count;
    public final DataInputStream input;

    public LegacyChannelSource(int count, DataInputStream input) {
        this.count = count;
        this.input = input;
    }

    @Override
    public void load(ChannelInserter inserter) throws IOException {
        for (int i = 0; i < count; i++) {
            String name = input.readUTF();
            String group = input.readUTF();
            String key = input.readUTF();
            String url = input.readUTF();
            String logo = input.readUTF();
            inserter.accept(new Channel(name, group, key, url, logo));
        }
    }
}
