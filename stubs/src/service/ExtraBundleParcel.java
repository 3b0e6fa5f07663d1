// Stand-in for a Play services SafeParcelable (not served) that the R8-merged MultiParcelCreator reads as case 7,
// under the name the app's code uses: only the members called.
package service;

import android.os.Bundle;

import connection.FeatureInfo;

/**
 * Not Parcelable here, unlike the SafeParcelable it imitates.
 */
public final class ExtraBundleParcel {
    public Bundle extras;
    public FeatureInfo[] features;
    public int value;
    public ConsentRecord consentRecord;

    public ExtraBundleParcel() {
    }
}
