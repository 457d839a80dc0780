/*
 * Compares strings only by whether each begins with the prefix followed by a colon, matched
 * case-sensitively.
 */
package app.callbacks;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

/** Orders strings by whether they start with the prefix and a colon. */
public final class PrefixComparator implements Comparator {
    public final String prefix;

    public PrefixComparator(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final int compare(Object a, Object b) {
        String matchPrefix = this.prefix + ":";
        // Since false orders before true, matching strings sort after non-matching ones. With
        // prefix "a", comparing "a:x" to "b" is positive, and two matching strings compare equal.
        return ComparisonsKt.compareValues(
                StringsKt.startsWith((String) a, matchPrefix, false),
                StringsKt.startsWith((String) b, matchPrefix, false)
        );
    }
}
