// Stand-in for datatransport's shaded Dagger Factory (not served): a Provider that builds a binding.
package com.google.android.datatransport.runtime.dagger.internal;

public interface Factory<T> extends javax.inject.Provider<T> {
}
