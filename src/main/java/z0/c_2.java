package z0;

import kotlin.ranges.IntRange;

/** Kotlin's IntRange, first..last; the step is always 1. */
public final class c_2 extends a_2 {
    public c_2(int first, int last, int step) {
        super(new IntRange(first, last));
    }
}
