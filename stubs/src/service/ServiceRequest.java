// Stand-in for the Play services GetServiceRequest (not served), under the name the app's code uses: only the
// members MultiParcelCreator calls (case 9 and writeServiceRequest).
package service;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.Scope;

import connection.FeatureInfo;

/**
 * Not Parcelable here, unlike the SafeParcelable it imitates.
 */
public final class ServiceRequest {
    /** Scopes of a request read without field 6. */
    public static final Scope[] DEFAULT_SCOPES = new Scope[0];
    /** Features of a request read without fields 10 and 11. */
    public static final FeatureInfo[] DEFAULT_FEATURES = new FeatureInfo[0];

    public final int version;
    public final int serviceId;
    public final int clientVersion;
    public final String packageName;
    public final IBinder binder;
    public final Scope[] scopes;
    public final Bundle extras;
    public final Account account;
    public final FeatureInfo[] features;
    public final FeatureInfo[] extraFeatures;
    public final boolean firstOption;
    public final int requestCode;
    public final boolean secondOption;
    public final String tag;

    /** Values in field-id order 1 to 15 (no field 9). */
    public ServiceRequest(int version, int serviceId, int clientVersion, String packageName, IBinder binder, Scope[] scopes, Bundle extras, Account account, FeatureInfo[] features, FeatureInfo[] extraFeatures, boolean firstOption, int requestCode, boolean secondOption, String tag) {
        this.version = version;
        this.serviceId = serviceId;
        this.clientVersion = clientVersion;
        this.packageName = packageName;
        this.binder = binder;
        this.scopes = scopes;
        this.extras = extras;
        this.account = account;
        this.features = features;
        this.extraFeatures = extraFeatures;
        this.firstOption = firstOption;
        this.requestCode = requestCode;
        this.secondOption = secondOption;
        this.tag = tag;
    }
}
