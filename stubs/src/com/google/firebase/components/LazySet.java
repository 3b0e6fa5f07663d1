// Stand-in for Firebase components LazySet (not served): only the members the app uses
// (TaskRunnable2 kind 10 adds a provider).
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of values from providers, resolved on first get(): until then providers collects them,
 * afterwards each new provider's value goes straight into actualSet.
 */
public class LazySet<T> implements Provider<Set<T>> {
    public volatile Set<Provider<T>> providers;
    public volatile Set<T> actualSet = null;

    public LazySet(Collection<Provider<T>> providers) {
        this.providers = ConcurrentHashMap.newKeySet();
        this.providers.addAll(providers);
    }

    @Override
    public Set<T> get() {
        if (actualSet == null) {
            synchronized (this) {
                if (actualSet == null) {
                    Set<T> values = ConcurrentHashMap.newKeySet();
                    for (Provider<T> provider : providers) {
                        values.add(provider.get());
                    }
                    providers = null;
                    actualSet = values;
                }
            }
        }
        return Collections.unmodifiableSet(new HashSet<>(actualSet));
    }
}
