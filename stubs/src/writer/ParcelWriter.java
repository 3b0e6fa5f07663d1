// Stand-in for the GMS SafeParcel writer (not served), under the name the app's code uses: only the members called.
package writer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes the SafeParcel framing that ParcelReader reads. Every field starts with a header int:
 * the field id in the low 16 bits and the payload size in the high 16 bits; a size of 0xFFFF
 * means the real size follows as an extra int. Variable-size fields are written with the 0xFFFF
 * form and a placeholder size that is patched once the payload is written. Null values are left
 * out, so the reader keeps its default for them.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    /** Writes a field header with the given payload size. */
    public static void writeHeader(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    /** Opens a variable-size field: header with a placeholder size. Returns where the payload starts. */
    private static int beginVariable(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Patches the placeholder size written by beginVariable with the payload's real length. */
    private static void finishVariable(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Opens an object frame (id 20293 for a whole object); pass the result to finishObject. */
    public static int beginObject(Parcel parcel, int id) {
        return beginVariable(parcel, id);
    }

    /** Closes the frame opened by beginObject. */
    public static void finishObject(Parcel parcel, int start) {
        finishVariable(parcel, start);
    }

    /**
     * In this stub a null string is always left out; the GMS writer takes a writeNull flag and,
     * when it is set, writes an empty field instead.
     */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginVariable(parcel, id);
        parcel.writeString(value);
        finishVariable(parcel, start);
    }

    public static void writeBinder(Parcel parcel, int id, IBinder value) {
        if (value == null) {
            return;
        }
        int start = beginVariable(parcel, id);
        parcel.writeStrongBinder(value);
        finishVariable(parcel, start);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value) {
        if (value == null) {
            return;
        }
        int start = beginVariable(parcel, id);
        parcel.writeBundle(value);
        finishVariable(parcel, start);
    }

    /** The nested value writes its own frame through writeToParcel. */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginVariable(parcel, id);
        value.writeToParcel(parcel, flags);
        finishVariable(parcel, start);
    }

    /** The payload is laid out as Parcel.writeTypedArray does it. */
    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginVariable(parcel, id);
        parcel.writeTypedArray(value, flags);
        finishVariable(parcel, start);
    }
}
