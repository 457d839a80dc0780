package v0;

import kotlin.jvm.internal.Intrinsics;

/** Kotlin's Intrinsics with the name before the value. */
public final class c_2 {
    /** A non-null parameter check. */
    public static void e(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** A non-null check of a platform call's result, named by the expression. */
    public static void d(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void b(Object value) {
        Intrinsics.checkNotNull(value);
    }

    /** Reading a lateinit property before it was set. */
    public static void g(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
