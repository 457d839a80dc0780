package m0;

import java.util.Set;

/** Kotlin's empty set. */
public final class r_2 {
    public static final Set a = kotlin.collections.SetsKt.emptySet();
}
