package drataren;

import java.util.Objects;

/**
 * Type code 0 holds a string, 1 an array buffer; any other code reads as unknown.
 */
public final class TypedValue2 {
  // 0 = string, 1 = array buffer
  public final int arrayBufferValueType;
  public final String stringValue;


  public TypedValue2(int arrayBufferValueType, String stringValue) {
    this.arrayBufferValueType = arrayBufferValueType;
    this.stringValue = stringValue;
  }


  /**
   * Create a new instance for a string value.
   */
  public TypedValue2(String stringValue) {
    this.stringValue = stringValue;
    arrayBufferValueType = 0;
  }


  /**
   * Create a new instance for a byte array value.
   */
  public TypedValue2(byte[] arrayBufferValue) {
    Objects.requireNonNull(arrayBufferValue);
    stringValue = null;
    arrayBufferValueType = 1;
  }


  /**
   * Retrieves the string value of this data container.
   *
   * @throws IllegalStateException if the data container is not a string
   */
  public String getString() {
    int type = arrayBufferValueType;
    // Only type 0 may read the string; the message names the held type first, for example
    // "ArrayBuffer expected, but got String" for type 1.
    if (type != 0) {
      throw new IllegalStateException("Wrong data accessor type detected. "
          + (type != 0 ? type != 1 ? "Unknown" : "ArrayBuffer" : "String")
          + " expected, but got "
          + "String");
    }
    return stringValue;
  }


}
