package l0;

/** Kotlin's Unit. */
public final class f_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;
}
