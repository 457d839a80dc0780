package core;

/** Kotlin's Result.Failure, the same thing as l0.b_2. */
public final class Failure extends l0.b_2 {
    public Failure(Throwable exception) {
        super(exception);
    }
}
