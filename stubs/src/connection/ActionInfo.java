// Stand-in for the Play services ConnectionResult (not served), under the name the app's code uses: only the
// members MultiParcelCreator calls (case 22, Status field 4).
package connection;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class ActionInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(22);

    public final int version;
    public final int statusCode;
    public final PendingIntent resolution;
    public final String message;

    /** Values in field-id order 1 to 4. */
    public ActionInfo(int version, int statusCode, PendingIntent resolution, String message) {
        this.version = version;
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(statusCode);
        ParcelWriter.writeParcelable(parcel, 3, resolution, flags);
        ParcelWriter.writeString(parcel, 4, message);
        ParcelWriter.finishObject(parcel, position);
    }
}
