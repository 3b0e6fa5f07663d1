// Stand-in for a Play services SafeParcelable (not served) that the R8-merged MultiParcelCreator reads as case 4,
// under the name the app's code uses: only the constructor called.
package service;

import java.util.List;

/**
 * Not Parcelable here, unlike the SafeParcelable it imitates.
 */
public final class ValueHolder {
    public final int value;
    /** ChannelInfo items (field 2); null when absent. */
    public final List<ChannelInfo> items;

    public ValueHolder(int value, List<ChannelInfo> items) {
        this.value = value;
        this.items = items;
    }
}
