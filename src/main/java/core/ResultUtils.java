package core;

/** Kotlin's Result.exceptionOrNull. */
public final class ResultUtils {
    public static Throwable exceptionOf(Object result) {
        return result instanceof l0.b_2 ? ((l0.b_2) result).a : null;
    }
}
