package p0;

import java.lang.reflect.Method;

/** Throwable.addSuppressed found by reflection, null where there is none. */
public final class a_2 {
    public static final Method a = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
