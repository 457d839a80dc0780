package m0;

/** Kotlin's map helpers. */
public final class s_2 {
    /** The initial capacity of a hash map or set that holds this many entries. */
    public static int I(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
