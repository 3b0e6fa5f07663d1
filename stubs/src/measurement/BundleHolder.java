// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 13, under the name the app's code uses: only the constructor called.
package measurement;

import android.os.Bundle;

public final class BundleHolder {
    public final Bundle bundle;

    public BundleHolder(Bundle bundle) {
        this.bundle = bundle;
    }
}
