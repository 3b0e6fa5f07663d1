// Stand-in for recyclerview StaggeredGridLayoutManager.LazySpanLookup.FullSpanItem (served, but its fields are
// package-private), under the name MultiParcelCreator uses (case 2): only the fields it sets.
package state;

/**
 * Not Parcelable here, unlike the recyclerview class it imitates.
 */
public class ResourceDescriptor {
    public int id;
    public int type;
    public boolean enabled;
    public int[] resourceIds;

    public ResourceDescriptor() {
    }
}
