/*
 * Injection provider whose kind picks what get builds from its delegate's value: a Context's
 * package name, a SchemaManager for the event database, or a ConfigHolder around a Configuration.
 */
package eventstore;

import android.content.Context;

import config.ConfigHolder;

import core.Configuration;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;

import javax.inject.Provider;

public final class ProviderFactory implements Factory, Provider {
    public final int kind;
    public final Provider delegate;

    public ProviderFactory(final Provider flags, int kind) {
        this.kind = kind;
        this.delegate = flags;
    }

    @Override
    public Object get() {
        // Nothing is cached: each get asks the delegate again and builds a new result.
        switch (this.kind){
            case 0:
                String result = ((Context) this.delegate.get()).getPackageName();
                if (result != null) {
                    return result;
                }
                // A null package name is rejected rather than returned.
                throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
            case 1:
                Context context = (Context) this.delegate.get();
                return new SchemaManager(context, "com.google.android.datatransport.events", SchemaManager.SCHEMA_VERSION);
            default:
                return new ConfigHolder((Configuration) this.delegate.get());
        }
    }
}
