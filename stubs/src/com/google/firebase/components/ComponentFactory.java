// Stand-in for Firebase components (not served): only the members the app calls.
package com.google.firebase.components;

public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
