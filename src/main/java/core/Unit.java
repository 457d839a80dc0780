package core;

/** Kotlin's Unit: the result of a task that returns nothing. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
