package l0;

/** Kotlin's Result.Failure: a failed result holding its exception. */
public class b_2 {
    public final Throwable a;

    public b_2(Throwable exception) {
        this.a = exception;
    }
}
