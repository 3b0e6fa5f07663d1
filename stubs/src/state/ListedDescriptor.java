// Stand-in for recyclerview StaggeredGridLayoutManager.SavedState (served, but its fields are package-private),
// under the name MultiParcelCreator uses (case 3): only the fields it sets.
package state;

import java.util.List;

/**
 * Not Parcelable here, unlike the recyclerview class it imitates.
 */
public class ListedDescriptor {
    public int id;
    public int type;
    public int firstCount;
    public int[] firstIds;
    public int secondCount;
    public int[] secondIds;
    public boolean firstFlag;
    public boolean secondFlag;
    public boolean thirdFlag;
    /** The ResourceDescriptor items read after the flags. */
    public List descriptors;

    public ListedDescriptor() {
    }
}
