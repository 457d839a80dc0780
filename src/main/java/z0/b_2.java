package z0;

import java.util.Iterator;

import kotlin.collections.IntIterator;

/** Kotlin's IntProgressionIterator: c tells whether a() has another value. */
public final class b_2 implements Iterator<Integer> {
    public final IntIterator b;
    public boolean c;

    public b_2(IntIterator iterator) {
        this.b = iterator;
        this.c = iterator.hasNext();
    }

    public int a() {
        int value = b.nextInt();
        c = b.hasNext();
        return value;
    }

    @Override
    public boolean hasNext() {
        return c;
    }

    @Override
    public Integer next() {
        return a();
    }
}
