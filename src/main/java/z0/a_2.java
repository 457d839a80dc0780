package z0;

import java.util.Iterator;

import kotlin.ranges.IntProgression;

/** Kotlin's IntProgression. */
public class a_2 implements Iterable<Integer> {
    public final IntProgression a;

    public a_2(IntProgression progression) {
        this.a = progression;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new b_2(a.iterator());
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
