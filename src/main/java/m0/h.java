package m0;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's collection helpers. */
public final class h {
    public static Collection W(Iterable elements, Collection destination) {
        return CollectionsKt.toCollection(elements, destination);
    }

    /**
     * joinToString; each bit of defaults set takes the default of one argument (1 separator,
     * 2 prefix, 4 postfix, 32 transform; 8 limit and 16 truncated are always the defaults).
     */
    public static String U(Iterable elements, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaults) {
        return CollectionsKt.joinToString(elements, (defaults & 1) != 0 ? ", " : separator,
                (defaults & 2) != 0 ? "" : prefix, (defaults & 4) != 0 ? "" : postfix, -1, "...",
                (defaults & 32) != 0 ? null : transform);
    }
}
