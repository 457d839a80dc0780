package x;

import kotlin.ranges.RangesKt;

/** Kotlin's range helpers. */
public final class c_2 {
    /** from until to: to itself is left out. */
    public static z0.a_2 b(int from, int to) {
        return new z0.a_2(RangesKt.until(from, to));
    }
}
