package app.support;

import java.util.List;

import app.catalog.ListCallback;

/**
 * A list callback that only marks a background load (kind 4: episode prefetch). The loader caches
 * the list itself, so the partial lists handed here are dropped.
 */
public final class Marker implements ListCallback {
    public final int kind;

    public Marker(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(List items) {
    }
}
