package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

/**
 * Draws from a per-thread Random held in a ThreadLocal. get() must never yield null.
 */
public final class ThreadLocalRandomSource extends RandomBase {
    public final ThreadLocal randomHolder = ThreadLocal.withInitial(Random::new);

    @Override
    public final Random getRandom() {
        Object obj = this.randomHolder.get();
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        return (Random) obj;
    }
}
