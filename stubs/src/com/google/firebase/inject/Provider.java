// Stand-in for Firebase inject (not served): only the members the app calls.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
