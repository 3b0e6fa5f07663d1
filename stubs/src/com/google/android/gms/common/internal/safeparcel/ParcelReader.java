// Stand-in for the GMS SafeParcel reader (not served), under the simple name the app's code uses: only the members called.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Reads the SafeParcel framing that writer.ParcelWriter writes. Every field starts with a header
 * int: the field id in the low 16 bits and the payload size in the high 16 bits, where a size of
 * 0xFFFF means the real size follows as an extra int. An object is a field with id 20293 whose
 * payload holds the object's fields.
 */
public final class ParcelReader {
    /** Field id that marks an object header. */
    public static final int OBJECT_HEADER = 20293;

    /** Thrown when the framing does not match what the reader expects. */
    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    private ParcelReader() {
    }

    /** Payload size of the field whose header is key; reads the extra size int when the high half is 0xFFFF. */
    public static int readSize(Parcel parcel, int key) {
        if ((key & 0xFFFF0000) != 0xFFFF0000) {
            return (key >> 16) & 0xFFFF;
        }
        return parcel.readInt();
    }

    /** Consumes an object header and returns the absolute end position of the object's data. */
    public static int validateObjectHeader(Parcel parcel) {
        int key = parcel.readInt();
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if ((char) key != OBJECT_HEADER) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(key), parcel);
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /** Throws unless the cursor stands exactly at the end of the object. */
    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end, parcel);
        }
    }

    /** Moves the cursor past the payload of a field the caller does not know. */
    public static void skipField(Parcel parcel, int key) {
        int size = readSize(parcel, key);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /** Throws unless a fixed-size field declares exactly the expected number of bytes. */
    public static void checkSize(Parcel parcel, int size, int expected) {
        if (size != expected) {
            throw new ParseException("Expected size " + expected + " got " + size + " (0x" + Integer.toHexString(size) + ")", parcel);
        }
    }

    private static void checkFieldSize(Parcel parcel, int key, int expected) {
        checkSize(parcel, readSize(parcel, key), expected);
    }

    public static int readInt(Parcel parcel, int key) {
        checkFieldSize(parcel, key, 4);
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int key) {
        checkFieldSize(parcel, key, 4);
        return parcel.readInt() != 0;
    }

    public static long readLong(Parcel parcel, int key) {
        checkFieldSize(parcel, key, 8);
        return parcel.readLong();
    }

    /** A zero size means the value was written as null. */
    public static String createString(Parcel parcel, int key) {
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Bundle createBundle(Parcel parcel, int key) {
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Bundle value = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return value;
    }

    /** Reads one nested Parcelable through its creator, which reads its own frame. */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, int key, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** The payload is a typed array as Parcel.writeTypedArray lays it out. */
    public static <T> T[] createTypedArray(Parcel parcel, int key, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T[] value = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return value;
    }

    /** The payload is a typed list as Parcel.writeTypedList lays it out. */
    public static <T> ArrayList<T> createTypedList(Parcel parcel, int key, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, key);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<T> value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return value;
    }
}
