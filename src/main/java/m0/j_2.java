package m0;

/** Kotlin's collection helpers. */
public final class j_2 {
    /** The size of a collection, or 10 for any other iterable. */
    public static int S(Iterable elements) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10);
    }
}
