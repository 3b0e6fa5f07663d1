/*
 * Shared base for random sources: a subclass supplies a java.util.Random, and the final methods
 * turn its output into bit draws, ints and longs. The range methods use a bit mask when the span
 * is a power of two and rejection sampling otherwise, so each value in [from, until) is equally
 * likely. When the span overflows, they draw whole values until one fits. DEFAULT picks its source
 * once, by SDK level, when the class loads.
 */
package random;

import android.os.Build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.RandomKt;

public abstract class RandomBase {
    public static final RandomBase DEFAULT;

    static {
        // Below Android 34 a thread-local Random is used, otherwise the platform source
        RandomBase source;
        Integer sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion != null && sdkVersion.intValue() < 34) {
            source = new ThreadLocalRandomSource();
        } else {
            source = new RandomBase() {
                @Override
                public Random getRandom() {
                    // ThreadLocalRandom.current() returns the calling thread's generator, so it is
                    // fetched on every call rather than cached.
                    return ThreadLocalRandom.current();
                }
            };
        }
        DEFAULT = source;
    }

    public abstract Random getRandom();

    // Returns the given number of random low bits, or 0 when bitCount is 0
    public final int nextBits(int bitCount) {
        // (-bitCount) >> 31 is all ones for bitCount 1 to 32 and zero for 0. Java masks a shift by
        // 32 to a shift by 0, so without this mask bitCount 0 would return the whole int. For
        // example, bitCount 3 yields 0 to 7.
        return ((-bitCount) >> 31) & (getRandom().nextInt() >>> (32 - bitCount));
    }

    public final int nextInt() {
        return getRandom().nextInt();
    }

    public final long nextLong() {
        return getRandom().nextLong();
    }

    public int nextIntInRange(int from, int until) {
        int value;
        int candidate;
        if (until > from) {
            // The subtraction can overflow. For example, from Integer.MIN_VALUE and until 1 gives
            // a negative range.
            int range = until - from;
            // An overflowed span loops on full ints until one lands in [from, until). A span of
            // exactly 2^31 wraps to Integer.MIN_VALUE and is left to the power-of-two branch,
            // which draws 31 bits.
            if (range <= 0 && range != Integer.MIN_VALUE) {
                do {
                    candidate = nextInt();
                } while (from > candidate || candidate >= until);
                return candidate;
            }
            // x & -x keeps the lowest set bit, so equality means range is a power of two. For
            // example, range 8 takes nextBits(3).
            if (((-range) & range) == range) {
                value = nextBits(31 - Integer.numberOfLeadingZeros(range));
            } else {
                // Draws a 31-bit value and rejects it when it falls in the last partial block.
                // value - value % range is that block's start, and adding range - 1 overflows only
                // when the block is incomplete, which keeps the result uniform.
                do {
                    value = nextInt() >>> 1;
                } while ((range - 1) + (value - (value % range)) < 0);
                value %= range;
            }
            return from + value;
        }
        throw new IllegalArgumentException(RandomKt.boundsErrorMessage(from, until).toString());
    }

    public long nextLongInRange(long from, long until) {
        int bits;
        long value;
        long raw;
        long candidate;
        if (until > from) {
            long range = until - from;
            // The same overflow loop as the int version, on whole longs.
            if (range <= 0) {
                do {
                    candidate = nextLong();
                } while (from > candidate || candidate >= until);
                return candidate;
            }
            if (((-range) & range) == range) {
                int low = (int) range;
                int high = (int) (range >>> 32);
                // A power of two below 2^32 sits in the low word; a larger one has a zero low
                // word.
                if (low != 0) {
                    bits = nextBits(31 - Integer.numberOfLeadingZeros(low));
                    value = bits & 4294967295L;
                } else if (high == 1) {
                    bits = nextInt();
                    value = bits & 4294967295L;
                } else {
                    // Larger powers take the high word from nextBits and the low word from a full
                    // unsigned int. For example, range 2^34 uses nextBits(2) shifted up by 32.
                    value = ((long) nextBits(31 - Integer.numberOfLeadingZeros(high)) << 32) + (nextInt() & 4294967295L);
                }
            } else {
                // The same partial-block rejection as the int version, with raw drawn from the top
                // 63 bits of nextLong.
                do {
                    raw = nextLong() >>> 1;
                    value = raw % range;
                } while ((range - 1) + (raw - value) < 0);
            }
            return from + value;
        }
        // Bounds with until <= from throw, using Kotlin's standard bounds message.
        throw new IllegalArgumentException(RandomKt.boundsErrorMessage(from, until).toString());
    }
}
