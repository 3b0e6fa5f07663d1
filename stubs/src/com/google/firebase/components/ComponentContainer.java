// Stand-in for Firebase components (not served): only the members the app calls.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Looks up the instance registered for a type. */
public interface ComponentContainer {
    <T> T get(Class<T> anInterface);

    <T> Provider<T> getProvider(Class<T> anInterface);
}
