// Stand-in for Google datatransport (not served): only the members the app calls.
package com.google.android.datatransport;

public interface Transformer<T, U> {
    U apply(T input);
}
