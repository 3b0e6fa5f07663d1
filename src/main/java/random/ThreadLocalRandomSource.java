package random;

import app.util.IndexedThreadLocal;

import checks.Preconditions;

import java.util.Random;

/**
 * Draws from a per-thread Random held in an IndexedThreadLocal. get() must never yield null.
 */
public final class ThreadLocalRandomSource extends RandomBase {
    public final IndexedThreadLocal randomHolder = new IndexedThreadLocal(2);

    @Override
    public final Random getRandom() {
        Object obj = this.randomHolder.get();
        Preconditions.requireResult("get(...)", obj);
        return (Random) obj;
    }
}
