package R;

/** String helpers. */
public final class d_2 {
    public static String d(String a, String b, String c) {
        return a + b + c;
    }
}
