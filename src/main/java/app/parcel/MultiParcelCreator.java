package app.parcel;

import state.ListedDescriptor;
import state.ProgressInfo;
import state.ResourceDescriptor;

import service.ChannelInfo;
import service.ConsentRecord;
import service.ExtraBundleParcel;
import service.ServiceRequest;
import service.StatusFlags;
import service.ValueHolder;

import android.accounts.Account;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.ParcelReader;

import measurement.BundleHolder;
import measurement.BundleWrapper;
import measurement.CounterRecord;
import measurement.DetailRecord;
import measurement.IdList;
import measurement.ItemSet;
import measurement.LocationRecord;
import measurement.Measurement;
import measurement.ResultItem;
import measurement.SessionInfo;
import measurement.SettingsRecord;

import connection.ActionInfo;
import connection.ErrorInfo;
import connection.FeatureInfo;

import items.ParcelableItem;
import items.ParcelableList;
import items.ParcelableUnit;

import writer.ParcelWriter;

/**
 * One Parcelable.Creator that serves many record types. creatorType picks which type
 * createFromParcel builds and which element type newArray returns, so every Parcelable that shares
 * this class needs its own fixed number. The numbers used in createFromParcel and newArray must
 * stay paired case for case. A mismatch would hand callers arrays of a different type than the
 * records they read.
 */
public final class MultiParcelCreator implements Parcelable.Creator {
    public final int creatorType;

    /**
     * The variant is kept as given and never checked. Any number outside 0 to 28, negative ones
     * included, falls through to the default branches and is treated as ParcelableUnit.
     */
    public MultiParcelCreator(int variant) {
        this.creatorType = variant;
    }

     /**
      * Writes a ServiceRequest as one framed object whose field ids must match what case 9 of
      * createFromParcel reads. Field 9 is never written, and the reader skips it like any unknown
      * id. Renumbering a field here without changing the reader would make it be skipped or land
      * in the wrong slot.
      */
     public static void writeServiceRequest(ServiceRequest serviceRequest, Parcel parcel, int flags) {
         // The returned position marks where the object starts. finishObject needs it at the end
         // to close the frame, so nothing may be written for this object after finishObject.
         int position = ParcelWriter.beginObject(parcel, 20293);
         int firstInteger = serviceRequest.version;
         // Fixed-size fields get an explicit header giving the field id and a payload size of 4
         // bytes, followed by the raw int. The size must equal the bytes actually written, or the
         // reader's skip and bounds checks get out of step.
         ParcelWriter.writeHeader(parcel, 1, 4);
         parcel.writeInt(firstInteger);
         int secondInteger = serviceRequest.serviceId;
         ParcelWriter.writeHeader(parcel, 2, 4);
         parcel.writeInt(secondInteger);
         int thirdInteger = serviceRequest.clientVersion;
         ParcelWriter.writeHeader(parcel, 3, 4);
         parcel.writeInt(thirdInteger);
         ParcelWriter.writeString(parcel, 4, serviceRequest.packageName);
         ParcelWriter.writeBinder(parcel, 5, serviceRequest.binder);
         ParcelWriter.writeTypedArray(parcel, 6, serviceRequest.scopes, flags);
         ParcelWriter.writeBundle(parcel, 7, serviceRequest.extras);
         ParcelWriter.writeParcelable(parcel, 8, serviceRequest.account, flags);
         ParcelWriter.writeTypedArray(parcel, 10, serviceRequest.features, flags);
         ParcelWriter.writeTypedArray(parcel, 11, serviceRequest.extraFeatures, flags);
         // Booleans go out as a 4-byte int of 1 or 0. The reader side in case 9 reads them back
         // with readBoolean.
         boolean firstBoolean = serviceRequest.firstOption;
         ParcelWriter.writeHeader(parcel, 12, 4);
         parcel.writeInt(firstBoolean ? 1 : 0);
         int fourthInteger = serviceRequest.requestCode;
         ParcelWriter.writeHeader(parcel, 13, 4);
         parcel.writeInt(fourthInteger);
         boolean secondBoolean = serviceRequest.secondOption;
         ParcelWriter.writeHeader(parcel, 14, 4);
         parcel.writeInt(secondBoolean ? 1 : 0);
         ParcelWriter.writeString(parcel, 15, serviceRequest.tag);
         // Closes the frame opened by beginObject. Every field above must be written before this
         // call so it falls inside the object.
         ParcelWriter.finishObject(parcel, position);
     }

     /**
      * Writes a SessionInfo using ids 2 to 5, the same ids case 15 reads. There is no field 1 on
      * either side.
      */
     public static void writeSessionRecord(SessionInfo sessionRecord, Parcel parcel, int flags) {
         String firstString = sessionRecord.name;
         int position = ParcelWriter.beginObject(parcel, 20293);
         ParcelWriter.writeString(parcel, 2, firstString);
         ParcelWriter.writeParcelable(parcel, 3, sessionRecord.wrapper, flags);
         ParcelWriter.writeString(parcel, 4, sessionRecord.origin);
         long firstLong = sessionRecord.timestamp;
         // The timestamp is a long, so its header declares 8 bytes, not 4.
         ParcelWriter.writeHeader(parcel, 5, 8);
         parcel.writeLong(firstLong);
         ParcelWriter.finishObject(parcel, position);
     }

     /**
      * Writes a Measurement with the field ids case 20 reads. The nullable Long and Double are
      * written only when present, which is why each has its own header call inside an if.
      */
     public static void writeMeasurement(Measurement measurement, Parcel parcel) {
         int firstInteger = measurement.version;
         int position = ParcelWriter.beginObject(parcel, 20293);
         ParcelWriter.writeHeader(parcel, 1, 4);
         parcel.writeInt(firstInteger);
         String firstString = measurement.name;
         ParcelWriter.writeString(parcel, 2, firstString);
         long firstLong = measurement.timestamp;
         ParcelWriter.writeHeader(parcel, 3, 8);
         parcel.writeLong(firstLong);
         Long secondLong = measurement.longValue;
         // A null longValue writes nothing for field 4. The reader then keeps its null default
         // instead of seeing a 0.
         if (secondLong != null) {
             ParcelWriter.writeHeader(parcel, 4, 8);
             parcel.writeLong(secondLong);
         }
         String secondString = measurement.stringValue;
         // Field 6 is a String. writeString is given the id and leaves the framing to
         // ParcelWriter.
         ParcelWriter.writeString(parcel, 6, secondString);
         String thirdString = measurement.origin;
         ParcelWriter.writeString(parcel, 7, thirdString);
         Double firstDouble = measurement.doubleValue;
         // Like field 4, a null doubleValue leaves field 8 out entirely, and on read the value
         // stays null.
         if (firstDouble != null) {
             ParcelWriter.writeHeader(parcel, 8, 8);
             parcel.writeDouble(firstDouble);
         }
         ParcelWriter.finishObject(parcel, position);
     }

     /**
      * Rebuilds one record of the type chosen by creatorType. Most cases read a framed object.
      * They loop over fields until the frame's end position, dispatch on the field id, and skip
      * ids they do not know, so payloads with extra or reordered fields still parse. Fields that
      * never appear keep the default set before the loop, which is why several defaults are not
      * zero.
      */
     @Override
     public final Object createFromParcel(Parcel parcel) {
         switch (this.creatorType) {
             case 0:
                 // Case 0 reads a single bare int with no frame or field ids, so the writer must
                 // send exactly one int.
                 return new ParcelVersion(parcel.readInt());
             case 1: {
                 // Cases 1 to 3 use plain positional reads, not framed fields. The order of reads
                 // here is the wire order, and any change must be mirrored by the writer.
                 ProgressInfo progressInfo = new ProgressInfo();
                 progressInfo.current = parcel.readInt();
                 progressInfo.total = parcel.readInt();
                 // Only the value 1 counts as true. Any other int, including 2 or -1, becomes
                 // false.
                 progressInfo.completed = parcel.readInt() == 1;
                 return progressInfo;
             }
             case 2: {
                 ResourceDescriptor resourceDescriptor = new ResourceDescriptor();
                 resourceDescriptor.id = parcel.readInt();
                 resourceDescriptor.type = parcel.readInt();
                 resourceDescriptor.enabled = parcel.readInt() == 1;
                 // The count comes first. Only a positive count allocates the array, so a count of
                 // 0 or a negative count leaves resourceIds at its default and reads no array
                 // data.
                 int resourceCount = parcel.readInt();
                 if (resourceCount > 0) {
                     int[] resourceIds = new int[resourceCount];
                     resourceDescriptor.resourceIds = resourceIds;
                     // readIntArray reads its own length prefix and throws if that length differs
                     // from the array allocated here. The writer must therefore send the count and
                     // then a full int array of that same length.
                     parcel.readIntArray(resourceIds);
                 }
                 return resourceDescriptor;
             }
             case 3: {
                 ListedDescriptor listedDescriptor = new ListedDescriptor();
                 listedDescriptor.id = parcel.readInt();
                 listedDescriptor.type = parcel.readInt();
                 // firstCount is stored even when it is 0 or negative, but the array exists only
                 // for a positive count. A reader of firstIds cannot rely on it being non-null
                 // just because firstCount was read.
                 int firstCount = parcel.readInt();
                 listedDescriptor.firstCount = firstCount;
                 if (firstCount > 0) {
                     int[] firstIds = new int[firstCount];
                     listedDescriptor.firstIds = firstIds;
                     parcel.readIntArray(firstIds);
                 }
                 // The second list follows the same rule as the first: a count, then a
                 // length-prefixed array only when the count is above zero.
                 int secondCount = parcel.readInt();
                 listedDescriptor.secondCount = secondCount;
                 if (secondCount > 0) {
                     int[] secondIds = new int[secondCount];
                     listedDescriptor.secondIds = secondIds;
                     parcel.readIntArray(secondIds);
                 }
                 listedDescriptor.firstFlag = parcel.readInt() == 1;
                 listedDescriptor.secondFlag = parcel.readInt() == 1;
                 listedDescriptor.thirdFlag = parcel.readInt() == 1;
                 // readArrayList needs a class loader to rebuild the Parcelable elements. Using
                 // the loader of ResourceDescriptor lets elements of that type be found.
                 ClassLoader classLoader = ResourceDescriptor.class.getClassLoader();
                 ArrayList firstList = parcel.readArrayList(classLoader);
                 listedDescriptor.descriptors = firstList;
                 return listedDescriptor;
             }
             case 4: {
                 // validateObjectHeader consumes the object header and returns the absolute end
                 // position of this object's data. The loop below must not read past it.
                 int position = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger = 0;
                 ArrayList firstList = null;
                 while (parcel.dataPosition() < position) {
                     // Each field starts with a key int. Casting it to char keeps only the low 16
                     // bits, which select the field. The whole key is passed on to the
                     // ParcelReader helpers.
                     int key = parcel.readInt();
                     char identifier = (char) key;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             // Unknown ids are skipped by the helper, so newer writers can add
                             // fields without breaking this reader.
                             ParcelReader.skipField(parcel, key);
                         } else {
                             firstList = ParcelReader.createTypedList(parcel, key, ChannelInfo.CREATOR);
                         }
                     } else {
                         firstInteger = ParcelReader.readInt(parcel, key);
                     }
                 }
                 // Confirms the loop stopped exactly at the object's end. Without this check, a
                 // field that overran the frame would go unnoticed and the next object would start
                 // misaligned.
                 ParcelReader.ensureAtEnd(parcel, position);
                 return new ValueHolder(firstInteger, firstList);
             }
             case 5: {
                 int endPosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_2 = 0;
                 int secondInteger = 0;
                 int thirdInteger = 0;
                 long firstLong = 0L;
                 long secondLong = 0L;
                 String firstString = null;
                 String secondString = null;
                 int fourthInteger = 0;
                 // fifthInteger starts at -1, not 0, so a ChannelInfo sent without field 9 gets -1
                 // for it.
                 int fifthInteger = -1;
                 while (parcel.dataPosition() < endPosition) {
                     int keyType = parcel.readInt();
                     switch ((char) keyType) {
                         case 1:
                             firstInteger_2 = ParcelReader.readInt(parcel, keyType);
                             break;
                         case 2:
                             secondInteger = ParcelReader.readInt(parcel, keyType);
                             break;
                         case 3:
                             thirdInteger = ParcelReader.readInt(parcel, keyType);
                             break;
                         case 4:
                             firstLong = ParcelReader.readLong(parcel, keyType);
                             break;
                         case 5:
                             secondLong = ParcelReader.readLong(parcel, keyType);
                             break;
                         case 6:
                             firstString = ParcelReader.createString(parcel, keyType);
                             break;
                         case 7:
                             secondString = ParcelReader.createString(parcel, keyType);
                             break;
                         case 8:
                             fourthInteger = ParcelReader.readInt(parcel, keyType);
                             break;
                         case 9:
                             fifthInteger = ParcelReader.readInt(parcel, keyType);
                             break;
                         default:
                             ParcelReader.skipField(parcel, keyType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, endPosition);
                 // The constructor takes the values in field-id order 1 to 9.
                 return new ChannelInfo(firstInteger_2, secondInteger, thirdInteger, firstLong, secondLong, firstString, secondString, fourthInteger, fifthInteger);
             }
             case 6: {
                 // StatusFlags fields 1 to 5. Any absent field keeps its zero or false default.
                 int flagsPosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_3 = 0;
                 boolean firstBoolean = false;
                 boolean secondBoolean = false;
                 int secondInteger_2 = 0;
                 int thirdInteger_2 = 0;
                 while (parcel.dataPosition() < flagsPosition) {
                     int flagType = parcel.readInt();
                     char identifier = (char) flagType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     if (identifier != 5) {
                                         ParcelReader.skipField(parcel, flagType);
                                     } else {
                                         thirdInteger_2 = ParcelReader.readInt(parcel, flagType);
                                     }
                                 } else {
                                     secondInteger_2 = ParcelReader.readInt(parcel, flagType);
                                 }
                             } else {
                                 secondBoolean = ParcelReader.readBoolean(parcel, flagType);
                             }
                         } else {
                             firstBoolean = ParcelReader.readBoolean(parcel, flagType);
                         }
                     } else {
                         firstInteger_3 = ParcelReader.readInt(parcel, flagType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, flagsPosition);
                 return new StatusFlags(firstInteger_3, firstBoolean, secondBoolean, secondInteger_2, thirdInteger_2);
             }
             case 7: {
                 // Field ids 1 to 4 map to the bundle, the feature array, the int value and the
                 // nested ConsentRecord. The record is built with setters after the frame is fully
                 // read, so a field that is absent from the data stays null or 0.
                 int extraPosition = ParcelReader.validateObjectHeader(parcel);
                 Bundle firstBundle = null;
                 FeatureInfo[] firstFeatures = null;
                 ConsentRecord firstRecord = null;
                 int firstInteger_4 = 0;
                 while (parcel.dataPosition() < extraPosition) {
                     int extraType = parcel.readInt();
                     char identifier = (char) extraType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     ParcelReader.skipField(parcel, extraType);
                                 } else {
                                     // The nested record is read through ConsentRecord.CREATOR,
                                     // which cases 8 and 6 of this same class may be serving. The
                                     // nesting on the wire is therefore object inside object, each
                                     // with its own frame.
                                     firstRecord = (ConsentRecord) ParcelReader.createParcelable(parcel, extraType, ConsentRecord.CREATOR);
                                 }
                             } else {
                                 firstInteger_4 = ParcelReader.readInt(parcel, extraType);
                             }
                         } else {
                             firstFeatures = (FeatureInfo[]) ParcelReader.createTypedArray(parcel, extraType, FeatureInfo.CREATOR);
                         }
                     } else {
                         firstBundle = ParcelReader.createBundle(parcel, extraType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, extraPosition);
                 ExtraBundleParcel extraBundleParcel = new ExtraBundleParcel();
                 extraBundleParcel.extras = firstBundle;
                 extraBundleParcel.features = firstFeatures;
                 extraBundleParcel.value = firstInteger_4;
                 extraBundleParcel.consentRecord = firstRecord;
                 return extraBundleParcel;
             }
             case 8: {
                 // In ConsentRecord, fields 4 and 6 are int arrays framed by hand, while the
                 // others use the helpers.
                 int consentPosition = ParcelReader.validateObjectHeader(parcel);
                 StatusFlags firstFlags = null;
                 boolean firstBoolean_2 = false;
                 boolean secondBoolean_2 = false;
                 int[] firstArray = null;
                 int firstInteger_5 = 0;
                 int[] secondArray = null;
                 while (parcel.dataPosition() < consentPosition) {
                     int consentType = parcel.readInt();
                     switch ((char) consentType) {
                         case 1:
                             firstFlags = (StatusFlags) ParcelReader.createParcelable(parcel, consentType, StatusFlags.CREATOR);
                             break;
                         case 2:
                             firstBoolean_2 = ParcelReader.readBoolean(parcel, consentType);
                             break;
                         case 3:
                             secondBoolean_2 = ParcelReader.readBoolean(parcel, consentType);
                             break;
                         case 4:
                             // readSize returns the payload length of this field, and a length of
                             // 0 means the array was written as null. The start position is saved
                             // before reading so the cursor can be set to exactly start plus
                             // length afterwards. That step discards any padding and keeps the
                             // loop aligned even if createIntArray consumed fewer bytes than
                             // declared.
                             int lengthConfirm = ParcelReader.readSize(parcel, consentType);
                             int startPosition = parcel.dataPosition();
                             if (lengthConfirm != 0) {
                                 int[] firstDigits = parcel.createIntArray();
                                 firstArray = firstDigits;
                                 parcel.setDataPosition(startPosition + lengthConfirm);
                                 break;
                             } else {
                                 firstArray = null;
                                 break;
                             }
                         case 5:
                             firstInteger_5 = ParcelReader.readInt(parcel, consentType);
                             break;
                         case 6:
                             // Same framing as field 4: a zero length gives null, otherwise the
                             // array is read and the cursor is moved to the declared end.
                             int lengthVerify = ParcelReader.readSize(parcel, consentType);
                             int startPosition_2 = parcel.dataPosition();
                             if (lengthVerify != 0) {
                                 int[] secondDigits = parcel.createIntArray();
                                 secondArray = secondDigits;
                                 parcel.setDataPosition(startPosition_2 + lengthVerify);
                                 break;
                             } else {
                                 secondArray = null;
                                 break;
                             }
                         default:
                             ParcelReader.skipField(parcel, consentType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, consentPosition);
                 // The constructor order here is field-id order: flags, two booleans, first array,
                 // int, second array.
                 return new ConsentRecord(firstFlags, firstBoolean_2, secondBoolean_2, firstArray, firstInteger_5, secondArray);
             }
             case 9: {
                 // Reader for what writeServiceRequest writes. Ids 1 to 8 and 10 to 15 are read,
                 // and 9 falls to skipField.
                 int requestPosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_6 = 0;
                 int secondInteger_3 = 0;
                 int thirdInteger_3 = 0;
                 String firstString_2 = null;
                 IBinder firstBinder = null;
                 // When field 6 is absent, scopes fall back to the shared DEFAULT_SCOPES array,
                 // not null.
                 Scope[] firstScopes = ServiceRequest.DEFAULT_SCOPES;
                 // extras start as an empty Bundle. A request sent without field 7 therefore still
                 // has a non-null Bundle, while a present field replaces it with whatever
                 // createBundle returns.
                 Bundle secondBundle = new Bundle();
                 Account firstAccount = null;
                 FeatureInfo[] secondFeatures = ServiceRequest.DEFAULT_FEATURES;
                 // Both feature fields start as the same DEFAULT_FEATURES array object. They stay
                 // aliased unless fields 10 or 11 replace them, so writing into one default would
                 // show in the other.
                 FeatureInfo[] thirdFeatures = secondFeatures;
                 boolean firstBoolean_3 = false;
                 int fourthInteger_2 = 0;
                 boolean secondBoolean_3 = false;
                 String secondString_2 = null;
                 while (parcel.dataPosition() < requestPosition) {
                     int requestType = parcel.readInt();
                     switch ((char) requestType) {
                         case 1:
                             firstInteger_6 = ParcelReader.readInt(parcel, requestType);
                             break;
                         case 2:
                             secondInteger_3 = ParcelReader.readInt(parcel, requestType);
                             break;
                         case 3:
                             thirdInteger_3 = ParcelReader.readInt(parcel, requestType);
                             break;
                         case 4:
                             firstString_2 = ParcelReader.createString(parcel, requestType);
                             break;
                         case 5:
                             // The binder is framed by hand. A zero length means no binder was
                             // written. Otherwise readStrongBinder reads it and the cursor is
                             // reset to the declared end of the field.
                             int lengthConfirm = ParcelReader.readSize(parcel, requestType);
                             int startPosition = parcel.dataPosition();
                             if (lengthConfirm != 0) {
                                 IBinder firstBinderCopy = parcel.readStrongBinder();
                                 firstBinder = firstBinderCopy;
                                 parcel.setDataPosition(startPosition + lengthConfirm);
                                 break;
                             } else {
                                 firstBinder = null;
                                 break;
                             }
                         case 6:
                             firstScopes = (Scope[]) ParcelReader.createTypedArray(parcel, requestType, Scope.CREATOR);
                             break;
                         case 7:
                             secondBundle = ParcelReader.createBundle(parcel, requestType);
                             break;
                         case 8:
                             firstAccount = (Account) ParcelReader.createParcelable(parcel, requestType, Account.CREATOR);
                             break;
                         case 10:
                             secondFeatures = (FeatureInfo[]) ParcelReader.createTypedArray(parcel, requestType, FeatureInfo.CREATOR);
                             break;
                         case 11:
                             thirdFeatures = (FeatureInfo[]) ParcelReader.createTypedArray(parcel, requestType, FeatureInfo.CREATOR);
                             break;
                         case 12:
                             firstBoolean_3 = ParcelReader.readBoolean(parcel, requestType);
                             break;
                         case 13:
                             fourthInteger_2 = ParcelReader.readInt(parcel, requestType);
                             break;
                         case 14:
                             secondBoolean_3 = ParcelReader.readBoolean(parcel, requestType);
                             break;
                         case 15:
                             secondString_2 = ParcelReader.createString(parcel, requestType);
                             break;
                         default:
                             ParcelReader.skipField(parcel, requestType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, requestPosition);
                 // The constructor arguments follow field-id order. The skipped id 9 has no slot.
                 ServiceRequest serviceRequest = new ServiceRequest(firstInteger_6, secondInteger_3, thirdInteger_3, firstString_2, firstBinder, firstScopes, secondBundle, firstAccount, secondFeatures, thirdFeatures, firstBoolean_3, fourthInteger_2, secondBoolean_3, secondString_2);
                 return serviceRequest;
             }
             case 10:
                 // Case 10 hands the whole parcel to ParcelImpl, which reads its own layout. The
                 // same holds for 27, 28 and the default branch.
                 return ParcelImpl.CREATOR.createFromParcel(parcel);
             case 11: {
                 // CounterRecord: field 1 is a long, 2 an int, 3 a long. Note the constructor
                 // takes the int first, then the field 1 long and then the field 3 long.
                 int counterPosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_7 = 0;
                 long firstLong_2 = 0L;
                 long secondLong_2 = 0L;
                 while (parcel.dataPosition() < counterPosition) {
                     int counterType = parcel.readInt();
                     char identifier = (char) counterType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 ParcelReader.skipField(parcel, counterType);
                             } else {
                                 secondLong_2 = ParcelReader.readLong(parcel, counterType);
                             }
                         } else {
                             firstInteger_7 = ParcelReader.readInt(parcel, counterType);
                         }
                     } else {
                         firstLong_2 = ParcelReader.readLong(parcel, counterType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, counterPosition);
                 return new CounterRecord(firstInteger_7, firstLong_2, secondLong_2);
             }
             case 12: {
                 // DetailRecord uses ids 2 to 12. Id 1 is not handled and goes through skipField.
                 // The long fields are spread across ids 5, 9 and 11, and the three nested
                 // SessionInfo values across 8, 10 and 12.
                 int detailPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_3 = null;
                 String secondString_3 = null;
                 long firstLong_3 = 0L;
                 long secondLong_3 = 0L;
                 Measurement firstMeasurement = null;
                 long thirdLong_3 = 0L;
                 boolean firstBoolean_4 = false;
                 String thirdString_3 = null;
                 SessionInfo firstInfo = null;
                 SessionInfo secondInfo = null;
                 SessionInfo thirdInfo = null;
                 while (parcel.dataPosition() < detailPosition) {
                     int detailType = parcel.readInt();
                     switch ((char) detailType) {
                         case 2:
                             firstString_3 = ParcelReader.createString(parcel, detailType);
                             break;
                         case 3:
                             secondString_3 = ParcelReader.createString(parcel, detailType);
                             break;
                         case 4:
                             // The nested Measurement is read through its own CREATOR, so its
                             // layout is the one writeMeasurement produces.
                             firstMeasurement = (Measurement) ParcelReader.createParcelable(parcel, detailType, Measurement.CREATOR);
                             break;
                         case 5:
                             firstLong_3 = ParcelReader.readLong(parcel, detailType);
                             break;
                         case 6:
                             firstBoolean_4 = ParcelReader.readBoolean(parcel, detailType);
                             break;
                         case 7:
                             thirdString_3 = ParcelReader.createString(parcel, detailType);
                             break;
                         case 8:
                             firstInfo = (SessionInfo) ParcelReader.createParcelable(parcel, detailType, SessionInfo.CREATOR);
                             break;
                         case 9:
                             secondLong_3 = ParcelReader.readLong(parcel, detailType);
                             break;
                         case 10:
                             secondInfo = (SessionInfo) ParcelReader.createParcelable(parcel, detailType, SessionInfo.CREATOR);
                             break;
                         case 11:
                             thirdLong_3 = ParcelReader.readLong(parcel, detailType);
                             break;
                         case 12:
                             thirdInfo = (SessionInfo) ParcelReader.createParcelable(parcel, detailType, SessionInfo.CREATOR);
                             break;
                         default:
                             ParcelReader.skipField(parcel, detailType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, detailPosition);
                 // The constructor order is mostly field-id order, except that firstMeasurement
                 // (id 4) comes before firstLong_3 (id 5) as the ids dictate, while secondLong_3
                 // (id 9) sits between the session infos from ids 8 and 10.
                 DetailRecord detailRecord = new DetailRecord(firstString_3, secondString_3, firstMeasurement, firstLong_3, firstBoolean_4, thirdString_3, firstInfo, secondLong_3, secondInfo, thirdLong_3, thirdInfo);
                 return detailRecord;
             }
             case 13: {
                 // BundleHolder reads its bundle from id 1 only. Any other id is skipped, and if
                 // id 1 is missing the bundle is null.
                 int holderPosition = ParcelReader.validateObjectHeader(parcel);
                 Bundle firstBundle_2 = null;
                 while (parcel.dataPosition() < holderPosition) {
                     int holderType = parcel.readInt();
                     if ((char) holderType != 1) {
                         ParcelReader.skipField(parcel, holderType);
                     } else {
                         firstBundle_2 = ParcelReader.createBundle(parcel, holderType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, holderPosition);
                 BundleHolder bundleHolder = new BundleHolder(firstBundle_2);
                 return bundleHolder;
             }
             case 14: {
                 // BundleWrapper reads its bundle from id 2, not 1. A writer that puts the bundle
                 // under id 1 would have it skipped and leave the bundle null.
                 int wrapperPosition = ParcelReader.validateObjectHeader(parcel);
                 Bundle firstBundle_3 = null;
                 while (parcel.dataPosition() < wrapperPosition) {
                     int wrapperType = parcel.readInt();
                     if ((char) wrapperType != 2) {
                         ParcelReader.skipField(parcel, wrapperType);
                     } else {
                         firstBundle_3 = ParcelReader.createBundle(parcel, wrapperType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, wrapperPosition);
                 BundleWrapper bundleWrapper = new BundleWrapper(firstBundle_3);
                 return bundleWrapper;
             }
             case 15: {
                 // SessionInfo reads ids 2 to 5, matching writeSessionRecord. The wrapper at id 3
                 // is a framed BundleWrapper, read through case 14's layout.
                 int sessionPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_4 = null;
                 BundleWrapper firstWrapper = null;
                 String secondString_4 = null;
                 long firstLong_4 = 0L;
                 while (parcel.dataPosition() < sessionPosition) {
                     int sessionType = parcel.readInt();
                     char identifier = (char) sessionType;
                     if (identifier != 2) {
                         if (identifier != 3) {
                             if (identifier != 4) {
                                 if (identifier != 5) {
                                     ParcelReader.skipField(parcel, sessionType);
                                 } else {
                                     firstLong_4 = ParcelReader.readLong(parcel, sessionType);
                                 }
                             } else {
                                 secondString_4 = ParcelReader.createString(parcel, sessionType);
                             }
                         } else {
                             firstWrapper = (BundleWrapper) ParcelReader.createParcelable(parcel, sessionType, BundleWrapper.CREATOR);
                         }
                     } else {
                         firstString_4 = ParcelReader.createString(parcel, sessionType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, sessionPosition);
                 SessionInfo sessionInfo = new SessionInfo(firstString_4, firstWrapper, secondString_4, firstLong_4);
                 return sessionInfo;
             }
             case 16: {
                 // ResultItem: id 1 is the string, 2 the long, 3 the int. The constructor takes
                 // them in reverse, as int, long, string.
                 int itemPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_5 = null;
                 long firstLong_5 = 0L;
                 int firstInteger_8 = 0;
                 while (parcel.dataPosition() < itemPosition) {
                     int itemType = parcel.readInt();
                     char identifier = (char) itemType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 ParcelReader.skipField(parcel, itemType);
                             } else {
                                 firstInteger_8 = ParcelReader.readInt(parcel, itemType);
                             }
                         } else {
                             firstLong_5 = ParcelReader.readLong(parcel, itemType);
                         }
                     } else {
                         firstString_5 = ParcelReader.createString(parcel, itemType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, itemPosition);
                 ResultItem resultItem = new ResultItem(firstInteger_8, firstLong_5, firstString_5);
                 return resultItem;
             }
             case 17: {
                 // LocationRecord: id 1 is a long and id 2 a byte array framed by hand. The
                 // constructor puts the id 1 long before the bytes.
                 int recPosition = ParcelReader.validateObjectHeader(parcel);
                 byte[] firstBytes = null;
                 long firstLong_6 = 0L;
                 String firstString_6 = null;
                 Bundle secondBundle_2 = null;
                 String secondString_6 = null;
                 int firstInteger_9 = 0;
                 long secondLong_6 = 0L;
                 while (parcel.dataPosition() < recPosition) {
                     int recType = parcel.readInt();
                     switch ((char) recType) {
                         case 1:
                             firstLong_6 = ParcelReader.readLong(parcel, recType);
                             break;
                         case 2:
                             // A zero length means the byte array was null. Otherwise the bytes
                             // are read and the cursor is moved to start plus declared length, so
                             // padding after the bytes is skipped.
                             int lengthConfirm = ParcelReader.readSize(parcel, recType);
                             int startPosition = parcel.dataPosition();
                             if (lengthConfirm != 0) {
                                 byte[] firstBytesCopy = parcel.createByteArray();
                                 firstBytes = firstBytesCopy;
                                 parcel.setDataPosition(startPosition + lengthConfirm);
                                 break;
                             } else {
                                 firstBytes = null;
                                 break;
                             }
                         case 3:
                             firstString_6 = ParcelReader.createString(parcel, recType);
                             break;
                         case 4:
                             secondBundle_2 = ParcelReader.createBundle(parcel, recType);
                             break;
                         case 5:
                             firstInteger_9 = ParcelReader.readInt(parcel, recType);
                             break;
                         case 6:
                             secondLong_6 = ParcelReader.readLong(parcel, recType);
                             break;
                         case 7:
                             secondString_6 = ParcelReader.createString(parcel, recType);
                             break;
                         default:
                             ParcelReader.skipField(parcel, recType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, recPosition);
                 LocationRecord locationRecord = new LocationRecord(firstLong_6, firstBytes, firstString_6, secondBundle_2, firstInteger_9, secondLong_6, secondString_6);
                 return locationRecord;
             }
             case 18: {
                 // IdList holds one field, id 1, a list of boxed ints framed by hand.
                 int idPosition = ParcelReader.validateObjectHeader(parcel);
                 ArrayList firstList_2 = null;
                 // The outer while(true) runs its body exactly once, because it always returns
                 // after the inner loop.
                 while (true) {
                     while (parcel.dataPosition() < idPosition) {
                         int idType = parcel.readInt();
                         if ((char) idType != 1) {
                             ParcelReader.skipField(parcel, idType);
                         } else {
                             // A zero length means a null list. Otherwise an element count is read
                             // and that many ints are boxed into the list. A count of 0 or below
                             // gives an empty, non-null list.
                             int lengthConfirm = ParcelReader.readSize(parcel, idType);
                             int startPosition = parcel.dataPosition();
                             if (lengthConfirm != 0) {
                                 ArrayList arrayList = new ArrayList();
                                 int count = parcel.readInt();
                                 for (int index = 0; index < count; ++index) {
                                     int element = parcel.readInt();
                                     Integer integerObject = element;
                                     arrayList.add(integerObject);
                                 }
                                 firstList_2 = arrayList;
                                 // The cursor is moved to the field's declared end, not left where
                                 // the last int ended, so the declared length governs alignment.
                                 parcel.setDataPosition(startPosition + lengthConfirm);
                             } else {
                                 firstList_2 = null;
                             }
                         }
                     }
                     ParcelReader.ensureAtEnd(parcel, idPosition);
                     IdList idList = new IdList(firstList_2);
                     return idList;
                 }
             }
             case 19: {
                 // ItemSet reads a typed list of LocationRecord from id 1, each element in case
                 // 17's layout.
                 int setPosition = ParcelReader.validateObjectHeader(parcel);
                 ArrayList firstList_3 = null;
                 while (parcel.dataPosition() < setPosition) {
                     int setType = parcel.readInt();
                     if ((char) setType != 1) {
                         ParcelReader.skipField(parcel, setType);
                     } else {
                         firstList_3 = ParcelReader.createTypedList(parcel, setType, LocationRecord.CREATOR);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, setPosition);
                 ItemSet itemSet = new ItemSet(firstList_3);
                 return itemSet;
             }
             case 20: {
                 // Reader for what writeMeasurement produces. The nullable Long, Float and Double
                 // start as null and stay null when their field is missing or has zero length.
                 int measurePosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_7 = null;
                 long firstLong_7 = 0L;
                 Long firstLong_8 = null;
                 Float firstFloat = null;
                 String secondString_7 = null;
                 String thirdString_7 = null;
                 Double firstDouble = null;
                 int firstInteger_10 = 0;
                 while (parcel.dataPosition() < measurePosition) {
                     int measureType = parcel.readInt();
                     char identifier = (char) measureType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     if (identifier != 5) {
                                         if (identifier != 6) {
                                             if (identifier != 7) {
                                                 if (identifier != 8) {
                                                     ParcelReader.skipField(parcel, measureType);
                                                 } else {
                                                     // Field 8, the Double, is framed by hand. A zero
                                                     // length leaves it null. Otherwise checkSize
                                                     // requires the declared length to fit an 8-byte
                                                     // double before it is read.
                                                     int lengthConfirm = ParcelReader.readSize(parcel, measureType);
                                                     if (lengthConfirm != 0) {
                                                         ParcelReader.checkSize(parcel, lengthConfirm, 8);
                                                         firstDouble = parcel.readDouble();
                                                     } else {
                                                         firstDouble = null;
                                                     }
                                                 }
                                             } else {
                                                 thirdString_7 = ParcelReader.createString(parcel, measureType);
                                             }
                                         } else {
                                             secondString_7 = ParcelReader.createString(parcel, measureType);
                                         }
                                     } else {
                                         // Field 5 is a nullable Float with a 4-byte check.
                                         // writeMeasurement never writes id 5, so values written
                                         // by that method always come back with a null float.
                                         int lengthConfirm = ParcelReader.readSize(parcel, measureType);
                                         if (lengthConfirm != 0) {
                                             ParcelReader.checkSize(parcel, lengthConfirm, 4);
                                             firstFloat = parcel.readFloat();
                                         } else {
                                             firstFloat = null;
                                         }
                                     }
                                 } else {
                                     // Field 4, the nullable Long: a zero length gives null,
                                     // otherwise the size is checked against 8 bytes and the long
                                     // is read.
                                     int lengthConfirm = ParcelReader.readSize(parcel, measureType);
                                     if (lengthConfirm != 0) {
                                         ParcelReader.checkSize(parcel, lengthConfirm, 8);
                                         firstLong_8 = parcel.readLong();
                                     } else {
                                         firstLong_8 = null;
                                     }
                                 }
                             } else {
                                 firstLong_7 = ParcelReader.readLong(parcel, measureType);
                             }
                         } else {
                             firstString_7 = ParcelReader.createString(parcel, measureType);
                         }
                     } else {
                         firstInteger_10 = ParcelReader.readInt(parcel, measureType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, measurePosition);
                 // The constructor follows field-id order 1 to 8.
                 Measurement measurement = new Measurement(firstInteger_10, firstString_7, firstLong_7, firstLong_8, firstFloat, secondString_7, thirdString_7, firstDouble);
                 return measurement;
             }
             case 21: {
                 // SettingsRecord reads many optional fields. Ids 1, 13, 17, 19, 20, 24 and 33 are
                 // not handled and are skipped. Each local's starting value is what the record
                 // gets when its field is absent, so changing a default changes behaviour for
                 // every sender that omits that field.
                 int settingsPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_8 = null;
                 String secondString_8 = null;
                 String thirdString_8 = null;
                 String fourthString_8 = null;
                 String fifthString_8 = null;
                 String sixthString_8 = null;
                 // These strings default to "" rather than null. A record without the field gets
                 // an empty string, while the neighbouring string fields get null.
                 String seventhString_8 = "";
                 String eighthString_8 = "";
                 String nineteenthString_8 = null;
                 String tenthString_8 = "";
                 String eleventhString = null;
                 String twelfthString = "";
                 Boolean firstBoolean_5 = null;
                 ArrayList<String> firstStringList = null;
                 long firstLong_9 = 0L;
                 long secondLong_9 = 0L;
                 long thirdLong_9 = 0L;
                 long fourthLong = 0L;
                 long fifthLong_9 = 0L;
                 long sixthLong = 0L;
                 long seventhLong_9 = 0L;
                 // This default is Integer.MIN_VALUE widened to a long, -2147483648, not 0. It is
                 // used when field 11 is absent.
                 long ninthLong_9 = -2147483648L;
                 int firstInteger_11 = 0;
                 // This int defaults to 100 when field 30 is absent.
                 int fourthInteger_3 = 100;
                 int fifthInteger_2 = 0;
                 int sixthInteger = 0;
                 // These two booleans, for fields 9 and 16, default to true. The other booleans
                 // default to false.
                 boolean firstBoolean_6 = true;
                 boolean secondBoolean_4 = true;
                 boolean thirdBoolean = false;
                 boolean fourthBoolean_3 = false;
                 boolean fifthBoolean_2 = false;
                 while (parcel.dataPosition() < settingsPosition) {
                     int settingsType = parcel.readInt();
                     switch ((char) settingsType) {
                         case 2:
                             firstString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 3:
                             secondString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 4:
                             thirdString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 5:
                             fourthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 6:
                             firstLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 7:
                             secondLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 8:
                             fifthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 9:
                             firstBoolean_6 = ParcelReader.readBoolean(parcel, settingsType);
                             break;
                         case 10:
                             thirdBoolean = ParcelReader.readBoolean(parcel, settingsType);
                             break;
                         case 11:
                             ninthLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 12:
                             sixthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 14:
                             thirdLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 15:
                             firstInteger_11 = ParcelReader.readInt(parcel, settingsType);
                             break;
                         case 16:
                             secondBoolean_4 = ParcelReader.readBoolean(parcel, settingsType);
                             break;
                         case 18:
                             fourthBoolean_3 = ParcelReader.readBoolean(parcel, settingsType);
                             break;
                         case 21:
                             // Field 21 is a nullable Boolean. A zero length keeps null, which is
                             // distinct from false. Otherwise the size is checked as 4 bytes, and
                             // any non-zero int counts as true.
                             int lengthConfirm = ParcelReader.readSize(parcel, settingsType);
                             if (lengthConfirm != 0) {
                                 ParcelReader.checkSize(parcel, lengthConfirm, 4);
                                 firstBoolean_5 = parcel.readInt() != 0;
                             } else {
                                 firstBoolean_5 = null;
                             }
                             break;
                         case 22:
                             fourthLong = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 23:
                             // Field 23 is a string list framed by hand. A zero length gives null.
                             // Otherwise the list is read and the cursor moved to the declared end
                             // of the field.
                             int arrayLength = ParcelReader.readSize(parcel, settingsType);
                             int position = parcel.dataPosition();
                             if (arrayLength == 0) {
                                 firstStringList = null;
                             } else {
                                 ArrayList<String> arrayList = parcel.createStringArrayList();
                                 firstStringList = arrayList;
                                 parcel.setDataPosition(position + arrayLength);
                             }
                             break;
                         case 25:
                             seventhString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 26:
                             eighthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 27:
                             nineteenthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 28:
                             fifthBoolean_2 = ParcelReader.readBoolean(parcel, settingsType);
                             break;
                         case 29:
                             fifthLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 30:
                             fourthInteger_3 = ParcelReader.readInt(parcel, settingsType);
                             break;
                         case 31:
                             tenthString_8 = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 32:
                             fifthInteger_2 = ParcelReader.readInt(parcel, settingsType);
                             break;
                         case 34:
                             sixthLong = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 35:
                             eleventhString = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 36:
                             twelfthString = ParcelReader.createString(parcel, settingsType);
                             break;
                         case 37:
                             seventhLong_9 = ParcelReader.readLong(parcel, settingsType);
                             break;
                         case 38:
                             sixthInteger = ParcelReader.readInt(parcel, settingsType);
                             break;
                         default:
                             ParcelReader.skipField(parcel, settingsType);
                             break;
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, settingsPosition);
                 // The argument order does not follow field ids. It must match the SettingsRecord
                 // constructor parameter by parameter. Several neighbours share a type, for
                 // example the long from field 11 next to the string from field 12, so a swap
                 // would compile silently and misassign values.
                 SettingsRecord settingsRecord = new SettingsRecord(firstString_8, secondString_8, thirdString_8, fourthString_8, firstLong_9, secondLong_9, fifthString_8, firstBoolean_6, thirdBoolean, ninthLong_9, sixthString_8, thirdLong_9, firstInteger_11, secondBoolean_4, fourthBoolean_3, firstBoolean_5, fourthLong, firstStringList, seventhString_8, eighthString_8, nineteenthString_8, fifthBoolean_2, fifthLong_9, fourthInteger_3, tenthString_8, fifthInteger_2, sixthLong, eleventhString, twelfthString, seventhLong_9, sixthInteger);
                 return settingsRecord;
             }
             case 22: {
                 // ActionInfo: ids 1 and 2 are ints, 3 a PendingIntent and 4 a string. The
                 // constructor takes them in that id order.
                 int actionPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_9 = null;
                 PendingIntent firstIntent_2 = null;
                 int firstInteger_12 = 0;
                 int secondInteger_5 = 0;
                 while (parcel.dataPosition() < actionPosition) {
                     int actionType = parcel.readInt();
                     char identifier = (char) actionType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     ParcelReader.skipField(parcel, actionType);
                                 } else {
                                     firstString_9 = ParcelReader.createString(parcel, actionType);
                                 }
                             } else {
                                 firstIntent_2 = (PendingIntent) ParcelReader.createParcelable(parcel, actionType, PendingIntent.CREATOR);
                             }
                         } else {
                             secondInteger_5 = ParcelReader.readInt(parcel, actionType);
                         }
                     } else {
                         firstInteger_12 = ParcelReader.readInt(parcel, actionType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, actionPosition);
                 ActionInfo actionInfo = new ActionInfo(firstInteger_12, secondInteger_5, firstIntent_2, firstString_9);
                 return actionInfo;
             }
             case 23: {
                 // FeatureInfo: the long at id 3 defaults to -1 when absent. The constructor takes
                 // the int from id 2 first, then the long, then the string from id 1.
                 int featurePosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_10 = null;
                 long firstLong_10 = -1L;
                 int firstInteger_13 = 0;
                 while (parcel.dataPosition() < featurePosition) {
                     int featureType = parcel.readInt();
                     char identifier = (char) featureType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 ParcelReader.skipField(parcel, featureType);
                             } else {
                                 firstLong_10 = ParcelReader.readLong(parcel, featureType);
                             }
                         } else {
                             firstInteger_13 = ParcelReader.readInt(parcel, featureType);
                         }
                     } else {
                         firstString_10 = ParcelReader.createString(parcel, featureType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, featurePosition);
                 FeatureInfo featureInfo = new FeatureInfo(firstInteger_13, firstLong_10, firstString_10);
                 return featureInfo;
             }
             case 24: {
                 // ErrorInfo: id 1 is a boolean and id 2 a string, but the constructor takes the
                 // ints from ids 3 and 4 first and the boolean last.
                 int errorPosition = ParcelReader.validateObjectHeader(parcel);
                 String firstString_11 = null;
                 int firstInteger_14 = 0;
                 int secondInteger_6 = 0;
                 boolean firstBoolean_7 = false;
                 while (parcel.dataPosition() < errorPosition) {
                     int errorType = parcel.readInt();
                     char identifier = (char) errorType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     ParcelReader.skipField(parcel, errorType);
                                 } else {
                                     secondInteger_6 = ParcelReader.readInt(parcel, errorType);
                                 }
                             } else {
                                 firstInteger_14 = ParcelReader.readInt(parcel, errorType);
                             }
                         } else {
                             firstString_11 = ParcelReader.createString(parcel, errorType);
                         }
                     } else {
                         firstBoolean_7 = ParcelReader.readBoolean(parcel, errorType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, errorPosition);
                 ErrorInfo errorInfo = new ErrorInfo(firstInteger_14, secondInteger_6, firstString_11, firstBoolean_7);
                 return errorInfo;
             }
             case 25: {
                 // Builds the platform Scope from id 1, an int, and id 2, a string. This is the
                 // layout ServiceRequest field 6 relies on when its scopes are read as a typed
                 // array.
                 int scopePosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_15 = 0;
                 String firstString_12 = null;
                 while (parcel.dataPosition() < scopePosition) {
                     int scopeType = parcel.readInt();
                     char identifier = (char) scopeType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             ParcelReader.skipField(parcel, scopeType);
                         } else {
                             firstString_12 = ParcelReader.createString(parcel, scopeType);
                         }
                     } else {
                         firstInteger_15 = ParcelReader.readInt(parcel, scopeType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, scopePosition);
                 Scope scope = new Scope(firstInteger_15, firstString_12);
                 return scope;
             }
             case 26: {
                 // Builds the platform Status. Id 1 is the code, 2 the message, 3 a PendingIntent
                 // and 4 a nested ActionInfo in case 22's layout. The constructor takes the
                 // message before the intent.
                 int statusPosition = ParcelReader.validateObjectHeader(parcel);
                 int firstInteger_16 = 0;
                 ActionInfo firstInfo_2 = null;
                 PendingIntent secondIntent = null;
                 String fifthString_12 = null;
                 while (parcel.dataPosition() < statusPosition) {
                     int statusType = parcel.readInt();
                     char identifier = (char) statusType;
                     if (identifier != 1) {
                         if (identifier != 2) {
                             if (identifier != 3) {
                                 if (identifier != 4) {
                                     ParcelReader.skipField(parcel, statusType);
                                 } else {
                                     firstInfo_2 = (ActionInfo) ParcelReader.createParcelable(parcel, statusType, ActionInfo.CREATOR);
                                 }
                             } else {
                                 secondIntent = (PendingIntent) ParcelReader.createParcelable(parcel, statusType, PendingIntent.CREATOR);
                             }
                         } else {
                             fifthString_12 = ParcelReader.createString(parcel, statusType);
                         }
                     } else {
                         firstInteger_16 = ParcelReader.readInt(parcel, statusType);
                     }
                 }
                 ParcelReader.ensureAtEnd(parcel, statusPosition);
                 Status status = new Status(firstInteger_16, fifthString_12, secondIntent, firstInfo_2);
                 return status;
             }
             case 27:
                 return new ParcelableList(parcel);
             case 28:
                 return new ParcelableItem(parcel);
             default:
                 return new ParcelableUnit(parcel);
         }
     }

     /**
      * Returns an array of the type createFromParcel builds for the same creatorType. It must stay
      * in step with that method case for case. A negative size causes the usual
      * NegativeArraySizeException.
      */
     @Override
     public final Object[] newArray(int i) {
         switch (this.creatorType) {
             case 0:
                 return new ParcelVersion[i];
             case 1:
                 return new ProgressInfo[i];
             case 2:
                 return new ResourceDescriptor[i];
             case 3:
                 return new ListedDescriptor[i];
             case 4:
                 return new ValueHolder[i];
             case 5:
                 return new ChannelInfo[i];
             case 6:
                 return new StatusFlags[i];
             case 7:
                 return new ExtraBundleParcel[i];
             case 8:
                 return new ConsentRecord[i];
             case 9:
                 return new ServiceRequest[i];
             case 10:
                 return new ParcelImpl[i];
             case 11:
                 return new CounterRecord[i];
             case 12:
                 return new DetailRecord[i];
             case 13:
                 return new BundleHolder[i];
             case 14:
                 return new BundleWrapper[i];
             case 15:
                 return new SessionInfo[i];
             case 16:
                 return new ResultItem[i];
             case 17:
                 return new LocationRecord[i];
             case 18:
                 return new IdList[i];
             case 19:
                 return new ItemSet[i];
             case 20:
                 return new Measurement[i];
             case 21:
                 return new SettingsRecord[i];
             case 22:
                 return new ActionInfo[i];
             case 23:
                 return new FeatureInfo[i];
             case 24:
                 return new ErrorInfo[i];
             case 25:
                 return new Scope[i];
             case 26:
                 return new Status[i];
             case 27:
                 return new ParcelableList[i];
             case 28:
                 return new ParcelableItem[i];
             default:
                 return new ParcelableUnit[i];
         }
     }
 }
