package eventstore;

import android.content.Context;

import config.ConfigHolder;

import core.Configuration;

import deps.ComponentProvider;

import factory.InstanceFactory;

import inject.ValueSource;

public final class ProviderFactory implements InstanceFactory, ComponentProvider {
    public final int kind;
    public final ValueSource delegate;

    /**
     * kind picks what get builds from the value the delegate supplies.
     */
    public ProviderFactory(final ValueSource flags, int kind) {
        this.kind = kind;
        this.delegate = flags;
    }

    @Override
    public Object get() {
        switch (this.kind){
            case 0:
                String result = ((Context) this.delegate.get()).getPackageName();
                // The package name may not be null; a null fails here rather than later.
                if (result != null) {
                    return result;
                }
                throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
            case 1:
                Context context = (Context) this.delegate.get();
                // Every build opens the same fixed database name, so all instances share one file.
                return new EventDatabase(EventDatabase.SCHEMA_VERSION, context, "com.google.android.datatransport.events");
            default:
                return new ConfigHolder((Configuration) this.delegate.get());
        }
    }
}
