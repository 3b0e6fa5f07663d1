// Stand-in for recyclerview LinearLayoutManager.SavedState (served, but its fields are package-private), under the
// name MultiParcelCreator uses (case 1): only the fields it sets.
package state;

/**
 * Not Parcelable here, unlike the recyclerview class it imitates.
 */
public class ProgressInfo {
    public int current;
    public int total;
    public boolean completed;

    public ProgressInfo() {
    }
}
