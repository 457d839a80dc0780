package app.alarm;

import java.lang.reflect.Method;

/** Kotlin's ReflectThrowable (package-private there): Throwable.addSuppressed found by reflection, null where there is none. */
public final class ReflectThrowable {
    public static final Method addSuppressed = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
