package androidx.fragment.app;

/** Starts a message: first, the number, then rest. */
public final class L_2 {
    public static StringBuilder a(String first, int number, String rest) {
        return new StringBuilder().append(first).append(number).append(rest);
    }
}
