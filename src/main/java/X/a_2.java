package X;

/** Kotlin's compareValues; null comes first. */
public final class a_2 {
    public static int e(Comparable first, Comparable second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(first, second);
    }
}
