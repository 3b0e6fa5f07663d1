// Stand-in for an unidentified SDK (not served): only the members the app calls.
package com.bravemex.protobuf;

/** Text checks. */
public final class TextChecks {
    private TextChecks() {
    }

    /** True when the text holds a non-whitespace character: "a" yes; null, "" and "  " no. */
    public static boolean hasText(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
