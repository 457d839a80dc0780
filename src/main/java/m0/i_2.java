package m0;

import java.util.List;

/** Kotlin's listOf. */
public final class i_2 {
    public static List R(Object[] elements) {
        return kotlin.collections.CollectionsKt.listOf(elements);
    }
}
