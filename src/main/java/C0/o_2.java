package C0;

import kotlin.text.StringsKt;

/** Kotlin's string helpers. */
public final class o_2 {
    public static boolean N(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean I(String text, String suffix) {
        return StringsKt.endsWith(text, suffix, false);
    }

    public static boolean T(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    /** The text after the first delimiter, or missing when there is none. */
    public static String U(String text, String delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }
}
